/*
 * Static shortcuts go from PlatformUI's workbench to its active window, page, editor and shell,
 * and return null wherever a link in that chain is missing. They need a running workbench.
 */
package org.eclipse.lsp4e.ui;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

/** Shortcuts to the workbench's active parts. */
public final class UI {

	/**
	 * Private, so the class is never instantiated.
	 */
	private UI() {
	}

	public static @Nullable IWorkbenchPage getActivePage() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return window == null ? null : window.getActivePage();
	}

	public static Display getDisplay() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	public static @Nullable Shell getActiveShell() {
		return getDisplay().getActiveShell();
	}

	public static @Nullable ITextEditor getActiveTextEditor() {
		IWorkbenchPage page = getActivePage();
		IEditorPart editor = page == null ? null : page.getActiveEditor();
		// getAdapter returns null for an editor that does not adapt to ITextEditor, so null covers
		// both no editor and a non-text editor.
		return editor == null ? null : editor.getAdapter(ITextEditor.class);
	}
}
