package org.eclipse.lsp4e.operations.inlinecompletion;

/**
 * Told of every {@link InlineCompletionEvent}; contributed through the
 * {@code org.eclipse.lsp4e.inlineCompletion} extension point.
 */
public interface InlineCompletionEventListener {

	void handle(InlineCompletionEvent event);
}
