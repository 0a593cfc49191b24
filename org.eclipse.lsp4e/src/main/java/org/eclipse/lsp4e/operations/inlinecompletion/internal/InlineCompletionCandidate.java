package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.lsp4e.LanguageServerWrapper;
import org.eclipse.lsp4j.Command;

/**
 * One suggestion of a server, in document offsets.
 *
 * @param server
 *            the server that offered it
 * @param start
 *            the start of the range it replaces
 * @param end
 *            the end of the range it replaces
 * @param text
 *            the text it inserts, snippets expanded, with the document's line
 *            delimiters
 * @param snippet
 *            the snippet, when the item is one
 * @param filterText
 *            what the text typed in the range must be a prefix of
 * @param command
 *            the item's command, sent to the server once it is accepted
 */
public record InlineCompletionCandidate(@Nullable LanguageServerWrapper server, int start, int end, String text,
		@Nullable String snippet, String filterText, @Nullable Command command) {
}
