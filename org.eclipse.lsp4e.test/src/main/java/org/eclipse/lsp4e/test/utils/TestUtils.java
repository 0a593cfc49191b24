package org.eclipse.lsp4e.test.utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/** Creates files and opens editors for the tests. */
public final class TestUtils {

	private static final AtomicInteger COUNTER = new AtomicInteger();

	private TestUtils() {
	}

	/** Creates a new file of the default test extension, {@code lspt}, in the project. */
	public static IFile createUniqueTestFile(IProject project, String content) throws CoreException {
		return createUniqueTestFile(project, "lspt", content); //$NON-NLS-1$
	}

	public static IFile createUniqueTestFile(IProject project, String extension, String content) throws CoreException {
		IFile file = project.getFile("test" + COUNTER.incrementAndGet() + "." + extension); //$NON-NLS-1$ //$NON-NLS-2$
		file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	/** Opens the file in its editor and returns the editor's viewer. */
	public static ITextViewer openTextViewer(IFile file) throws PartInitException {
		IEditorPart editor = IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
		return (ITextViewer) ((ITextEditor) editor).getAdapter(ITextViewer.class);
	}
}
