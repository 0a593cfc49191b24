package org.eclipse.lsp4e.test.utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.tests.harness.util.DisplayHelper;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.function.Executable;

/** Creates files, opens and closes editors, and waits for conditions for the tests. */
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
		return ((ITextEditor) editor).getAdapter(ITextViewer.class);
	}

	/** @return the active editor of the active page, or null if there is none */
	public static IEditorPart getActiveEditor() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
	}

	/** Closes the editor, saving it first if {@code save} is true. */
	public static void closeEditor(IEditorPart editor, boolean save) {
		editor.getSite().getPage().closeEditor(editor, save);
	}

	/**
	 * Runs the event loop until the condition holds, and fails if it does not within
	 * {@code timeout} milliseconds.
	 */
	public static void waitForAndAssertCondition(int timeout, BooleanSupplier condition) {
		waitForAndAssertCondition("Condition not met within " + timeout + " ms", timeout, condition); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Runs the event loop until the condition holds, and fails with {@code message} if it does
	 * not within {@code timeout} milliseconds.
	 */
	public static void waitForAndAssertCondition(String message, int timeout, BooleanSupplier condition) {
		waitUntilPassed(timeout, () -> {
			if (!condition.getAsBoolean()) {
				Assertions.fail(message);
			}
		});
	}

	/**
	 * Runs the event loop until the assertions pass, and throws the error of their last run if
	 * they do not within {@code timeout} milliseconds.
	 */
	public static void waitForAndAssertCondition(int timeout, Executable assertions) {
		waitUntilPassed(timeout, assertions);
	}

	/**
	 * Runs the event loop until the assertions pass, and fails with {@code message}, caused by the
	 * error of their last run, if they do not within {@code timeout} milliseconds.
	 */
	public static void waitForAndAssertCondition(String message, int timeout, Executable assertions) {
		try {
			waitUntilPassed(timeout, assertions);
		} catch (AssertionError e) {
			Assertions.fail(message + ": " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Runs the assertions, and the event loop between their runs, until they pass or the timeout
	 * is over; then throws the assertion error of their last run. Any other exception is thrown at
	 * once.
	 */
	private static void waitUntilPassed(int timeout, Executable assertions) {
		long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
		while (true) {
			try {
				assertions.execute();
				return;
			} catch (AssertionError e) {
				if (deadline - System.nanoTime() <= 0) {
					throw e;
				}
			} catch (RuntimeException | Error e) {
				throw e;
			} catch (Throwable e) {
				Assertions.fail(e);
			}
			Display display = Display.getCurrent();
			if (display != null) {
				DisplayHelper.sleep(display, 10);
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					Assertions.fail(e);
				}
			}
		}
	}
}
