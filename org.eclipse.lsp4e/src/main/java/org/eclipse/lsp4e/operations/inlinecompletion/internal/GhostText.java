package org.eclipse.lsp4e.operations.inlinecompletion.internal;

/**
 * What is shown of a candidate: the {@code text} drawn at {@code anchor}, and
 * the document range {@code replaceStart..replaceEnd} that accepting it
 * replaces.
 */
public record GhostText(int anchor, String text, int replaceStart, int replaceEnd, InlineCompletionCandidate candidate) {
}
