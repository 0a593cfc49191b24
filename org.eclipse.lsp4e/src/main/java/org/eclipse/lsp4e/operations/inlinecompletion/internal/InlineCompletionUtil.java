package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import org.eclipse.jface.text.rules.IWordDetector;

/**
 * Measures the pieces of a ghost text that are accepted one at a time: the
 * next word and the next line.
 */
public final class InlineCompletionUtil {

	/**
	 * What a char is, for the run of chars of the same kind that makes a word.
	 */
	private enum Kind {
		LINE_BREAK, SPACE, WORD, OPERATOR
	}

	private InlineCompletionUtil() {
	}

	/**
	 * @return the length of the word at the start of {@code content}
	 * @see #getWordLength(String, int, IWordDetector)
	 */
	public static int getWordLength(String content, IWordDetector detector) {
		return getWordLength(content, 0, detector);
	}

	/**
	 * Returns the length of the word at {@code offset}: a line delimiter, a
	 * quoted string closed on its line, or else the run of chars of the same
	 * kind, that is a word per {@code detector}, whitespace, or operators. A
	 * surrogate pair is never split.
	 *
	 * @return the length of the word at {@code offset}, 0 at the end of
	 *         {@code content}
	 */
	public static int getWordLength(String content, int offset, IWordDetector detector) {
		if (offset >= content.length()) {
			return 0;
		}
		int delimiter = getDelimiterLength(content, offset);
		if (delimiter > 0) {
			return delimiter;
		}
		int quoted = getQuotedLength(content, offset);
		if (quoted > 0) {
			return quoted;
		}
		// An unclosed quote falls through to be an operator
		Kind kind = getKind(content.charAt(offset), detector, true);
		int end = offset;
		do {
			// Step over whole code points, so that a surrogate pair stays together
			end += Character.charCount(content.codePointAt(end));
		} while (end < content.length() && getKind(content.charAt(end), detector, false) == kind);
		return end - offset;
	}

	/**
	 * @return the length of the first line of {@code content}, including its
	 *         line delimiter
	 */
	public static int getLineLength(String content) {
		for (int i = 0; i < content.length(); i++) {
			int delimiter = getDelimiterLength(content, i);
			if (delimiter > 0) {
				return i + delimiter;
			}
		}
		return content.length();
	}

	/**
	 * @return the length of the line delimiter ("\r\n", "\n" or "\r") at
	 *         {@code offset}, 0 if there is none
	 */
	private static int getDelimiterLength(String content, int offset) {
		return switch (content.charAt(offset)) {
		case '\n' -> 1;
		case '\r' -> content.startsWith("\r\n", offset) ? 2 : 1; //$NON-NLS-1$
		default -> 0;
		};
	}

	/**
	 * Returns the length of the quoted string that starts at {@code offset},
	 * closed by the same quote on the same line. A backslash escapes the char
	 * after it, so an escaped quote does not close the string, while one after
	 * an escaped backslash does.
	 *
	 * @return the length of the string with both its quotes, 0 if there is no
	 *         quote at {@code offset} or it is not closed on its line
	 */
	private static int getQuotedLength(String content, int offset) {
		char quote = content.charAt(offset);
		if (quote != '\'' && quote != '"') {
			return 0;
		}
		for (int i = offset + 1; i < content.length(); i++) {
			char c = content.charAt(i);
			if (c == '\\') {
				i++; // skip the escaped char, but not past the end of the line
			} else if (c == quote) {
				return i + 1 - offset;
			}
			if (i < content.length() && getDelimiterLength(content, i) > 0) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * @param first
	 *            whether {@code c} would be the first char of a word, which
	 *            the detector must accept as a word start, rather than a word
	 *            part
	 */
	private static Kind getKind(char c, IWordDetector detector, boolean first) {
		if (c == '\r' || c == '\n') {
			return Kind.LINE_BREAK;
		}
		if (Character.isWhitespace(c)) {
			return Kind.SPACE;
		}
		if (first ? detector.isWordStart(c) : detector.isWordPart(c)) {
			return Kind.WORD;
		}
		return Kind.OPERATOR;
	}
}
