package org.eclipse.lsp4e.operations.inlinecompletion;

/**
 * The kinds of {@link InlineCompletionEvent}.
 */
public enum InlineCompletionEventKind {
	FETCH_FIRST, FETCH_ADDITIONAL, VIEW, ACCEPT_FULL, ACCEPT_WORD, ACCEPT_LINE, ACCEPT_EDIT, DISMISS, DISABLED
}
