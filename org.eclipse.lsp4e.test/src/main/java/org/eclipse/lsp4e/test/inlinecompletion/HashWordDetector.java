package org.eclipse.lsp4e.test.inlinecompletion;

import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionExtensions;

/** A word detector for which '#' starts and continues a word, besides the default word characters. */
public class HashWordDetector implements IWordDetector {

	@Override
	public boolean isWordStart(char c) {
		return c == '#' || InlineCompletionExtensions.DEFAULT_WORD_DETECTOR.isWordStart(c);
	}

	@Override
	public boolean isWordPart(char c) {
		return c == '#' || InlineCompletionExtensions.DEFAULT_WORD_DETECTOR.isWordPart(c);
	}
}
