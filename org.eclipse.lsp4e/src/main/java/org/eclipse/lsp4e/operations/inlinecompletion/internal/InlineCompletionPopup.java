package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A small message below the caret: the position of the suggestion shown while
 * cycling, or that nothing was found. One at a time.
 */
public final class InlineCompletionPopup {

	private static @Nullable Shell shell;
	private static @Nullable String message;

	private InlineCompletionPopup() {
	}

	/** @return the message shown, {@code null} when no popup is shown */
	public static @Nullable String getShownMessage() {
		return message;
	}

	/** Shows the message below the caret of the widget, in place of the message shown before. */
	static void show(StyledText widget, String text) {
		Shell current = shell;
		if (current == null || current.isDisposed() || current.getParent() != widget.getShell()) {
			hide();
			current = new Shell(widget.getShell(), SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS);
			current.setLayout(new FillLayout());
			new Label(current, SWT.NONE);
			shell = current;
		}
		((Label) current.getChildren()[0]).setText(text);
		message = text;
		Point caret = widget.getLocationAtOffset(widget.getCaretOffset());
		Point location = widget.toDisplay(caret.x, caret.y + widget.getLineHeight());
		current.pack();
		current.setLocation(location);
		current.setVisible(true);
	}

	static void hide() {
		Shell current = shell;
		if (current != null && !current.isDisposed()) {
			current.dispose();
		}
		shell = null;
		message = null;
	}
}
