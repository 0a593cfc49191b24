package org.eclipse.lsp4e.operations.inlinecompletion;

import java.net.URI;
import java.util.UUID;

import org.eclipse.jdt.annotation.Nullable;

/**
 * What happened to an inline completion, as told to the contributed
 * {@link InlineCompletionEventListener}s.
 *
 * @param uuid
 *            the request the suggestion came from
 * @param kind
 *            what happened
 * @param uri
 *            the document's file
 * @param text
 *            the text concerned (shown, accepted, ...)
 * @param elapsedTime
 *            milliseconds since the request, where it applies
 */
public record InlineCompletionEvent(UUID uuid, InlineCompletionEventKind kind, @Nullable URI uri, @Nullable String text,
		@Nullable Long elapsedTime) {
}
