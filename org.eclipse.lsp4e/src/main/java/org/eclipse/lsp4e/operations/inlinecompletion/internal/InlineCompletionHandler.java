package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.internal.PreferenceInitializer;
import org.eclipse.lsp4e.ui.UI;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Runs the inline completion commands (trigger, next, previous, accept, accept
 * next word, accept next line) on the inline completion controller of the
 * active text editor. Does nothing if there is no such editor or controller.
 * Also switches the trigger mode, which needs no editor.
 */
public class InlineCompletionHandler extends AbstractHandler {

	private static final String PREFIX = "org.eclipse.lsp4e.inlineCompletion."; //$NON-NLS-1$

	public static final String TRIGGER = PREFIX + "trigger"; //$NON-NLS-1$
	public static final String NEXT = PREFIX + "next"; //$NON-NLS-1$
	public static final String PREVIOUS = PREFIX + "previous"; //$NON-NLS-1$
	public static final String ACCEPT = PREFIX + "accept"; //$NON-NLS-1$
	public static final String ACCEPT_NEXT_WORD = PREFIX + "acceptNextWord"; //$NON-NLS-1$
	public static final String ACCEPT_NEXT_LINE = PREFIX + "acceptNextLine"; //$NON-NLS-1$
	public static final String TOGGLE_TRIGGER_MODE = PREFIX + "toggleTriggerMode"; //$NON-NLS-1$

	@Override
	public @Nullable Object execute(ExecutionEvent event) {
		Command command = event.getCommand();
		if (command != null && TOGGLE_TRIGGER_MODE.equals(command.getId())) {
			toggleTriggerMode();
			return null;
		}
		InlineCompletionController controller = activeController();
		if (command == null || controller == null) {
			return null;
		}
		switch (command.getId()) {
		case TRIGGER -> controller.trigger();
		case NEXT -> controller.cycle(true);
		case PREVIOUS -> controller.cycle(false);
		case ACCEPT -> controller.accept();
		case ACCEPT_NEXT_WORD -> controller.acceptNextWord();
		case ACCEPT_NEXT_LINE -> controller.acceptNextLine();
		default -> {
			// not one of ours
		}
		}
		return null;
	}

	/** Switches between automatic and manual triggering. */
	static void toggleTriggerMode() {
		IPreferenceStore store = LanguageServerPlugin.getDefault().getPreferenceStore();
		store.setValue(PreferenceInitializer.AUTOMATIC, !store.getBoolean(PreferenceInitializer.AUTOMATIC));
	}

	private static @Nullable InlineCompletionController activeController() {
		ITextEditor editor = UI.getActiveTextEditor();
		if (editor == null) {
			return null;
		}
		ITextViewer viewer = editor.getAdapter(ITextViewer.class);
		return viewer == null ? null : InlineCompletionController.get(viewer);
	}
}
