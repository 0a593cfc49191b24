package org.eclipse.lsp4e.operations.inlinecompletion;

import java.util.UUID;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The suggestion shown as ghost text.
 *
 * @param hasActiveCompletion
 *            whether one is shown
 * @param requestUuid
 *            the request it came from
 * @param proposedCompletion
 *            the whole suggestion, not only what is left of it to type
 */
public record CurrentCompletionInfo(boolean hasActiveCompletion, @Nullable UUID requestUuid, @Nullable String proposedCompletion) {

	/** Nothing is shown. */
	public static final CurrentCompletionInfo NONE = new CurrentCompletionInfo(false, null, null);
}
