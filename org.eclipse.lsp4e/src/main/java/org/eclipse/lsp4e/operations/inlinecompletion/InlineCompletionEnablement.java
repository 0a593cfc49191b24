package org.eclipse.lsp4e.operations.inlinecompletion;

/**
 * Decides whether inline completions are asked for at all; contributed through
 * the {@code org.eclipse.lsp4e.inlineCompletion} extension point.
 */
public interface InlineCompletionEnablement {

	boolean isEnabled();
}
