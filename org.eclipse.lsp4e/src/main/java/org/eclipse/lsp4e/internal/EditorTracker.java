package org.eclipse.lsp4e.internal;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.source.ISourceViewerExtension5;
import org.eclipse.lsp4e.LanguageServers;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionController;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Follows the text editors of every workbench window: the document of each
 * editor that opens is connected to its language servers, and its viewer gets
 * an {@link InlineCompletionController}, until the editor's widget is disposed.
 */
public class EditorTracker implements IStartup, IWindowListener, IPartListener2 {

	@Override
	public void earlyStartup() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		workbench.getDisplay().asyncExec(() -> {
			workbench.addWindowListener(this);
			for (IWorkbenchWindow window : workbench.getWorkbenchWindows()) {
				windowOpened(window);
			}
		});
	}

	@Override
	public void windowOpened(IWorkbenchWindow window) {
		window.getPartService().addPartListener(this);
		for (IWorkbenchPage page : window.getPages()) {
			for (IEditorReference editor : page.getEditorReferences()) {
				partOpened(editor);
			}
		}
	}

	@Override
	public void partOpened(IWorkbenchPartReference partRef) {
		IWorkbenchPart part = partRef.getPart(false);
		ITextViewer viewer = part instanceof ITextEditor editor ? editor.getAdapter(ITextViewer.class) : null;
		IDocument document = viewer == null ? null : viewer.getDocument();
		if (viewer == null || document == null || InlineCompletionController.get(viewer) != null) {
			return;
		}
		InlineCompletionController.install(viewer);
		LanguageServers.connect(document);
		if (viewer instanceof ISourceViewerExtension5 minings) {
			// the minings of the servers, now that the document is connected to them
			minings.updateCodeMinings();
		}
		viewer.getTextWidget().addDisposeListener(event -> LanguageServers.disconnect(document));
	}

	@Override
	public void windowActivated(IWorkbenchWindow window) {
	}

	@Override
	public void windowDeactivated(IWorkbenchWindow window) {
	}

	@Override
	public void windowClosed(IWorkbenchWindow window) {
	}
}
