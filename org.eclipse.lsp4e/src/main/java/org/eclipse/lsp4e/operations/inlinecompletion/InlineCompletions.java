package org.eclipse.lsp4e.operations.inlinecompletion;

import org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionController;

/** What the inline completions of the editors show. */
public final class InlineCompletions {

	private InlineCompletions() {
	}

	/** @return the suggestion shown as ghost text, {@link CurrentCompletionInfo#NONE} when none is */
	public static CurrentCompletionInfo getCurrentCompletionInfo() {
		return InlineCompletionController.getCurrentCompletionInfo();
	}
}
