package org.eclipse.lsp4e.test.inlinecompletion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionExtensions;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionUtil;
import org.junit.jupiter.api.Test;

public class InlineCompletionUtilTest {

	/**
	 * What counts as a word when no detector is contributed.
	 */
	private static final IWordDetector DEFAULT = InlineCompletionExtensions.DEFAULT_WORD_DETECTOR;

	@Test
	public void testWordLength() {
		// From the start of the content
		assertEquals(3, InlineCompletionUtil.getWordLength("foo bar", DEFAULT));
		// From an offset
		assertEquals(1, InlineCompletionUtil.getWordLength("foo bar", 3, DEFAULT));
		// A run of spaces is measured as one word: from offset 3 the three spaces give 3, and the
		// single space in "foo bar" gives 1.
		assertEquals(3, InlineCompletionUtil.getWordLength("foo   bar", 3, DEFAULT));
		// Words stop at punctuation
		assertEquals(2, InlineCompletionUtil.getWordLength("my#var", DEFAULT));
		// The operator run is just "+", so the length is 1.
		assertEquals(1, InlineCompletionUtil.getWordLength("+x", DEFAULT));
		// Nothing is left at the offset
		assertEquals(0, InlineCompletionUtil.getWordLength("abc", 3, DEFAULT));
		// Empty content has nothing to measure, so the length is 0.
		assertEquals(0, InlineCompletionUtil.getWordLength("", DEFAULT));
	}

	/**
	 * Test that runs of operators and quoted strings are measured like words.
	 */
	@Test
	public void testWordLengthOfOperatorsAndStrings() {
		// Runs of operators are their own words…
		assertEquals(2, InlineCompletionUtil.getWordLength("x := 1", 2, DEFAULT));
		// From offset 2 the run is "=>", length 2, just as ":=" above.
		assertEquals(2, InlineCompletionUtil.getWordLength("a => b", 2, DEFAULT));
		// … and a line separator counts as a whole
		assertEquals(2, InlineCompletionUtil.getWordLength("\r\nx", DEFAULT));

		// A quoted string is a word of its own:
		//  'it''s'
		//  ->  'it'
		assertEquals(4, InlineCompletionUtil.getWordLength("'it''s'", DEFAULT));
		// A quoted string is one word, spaces and all:
		//  "a b" c
		//  ->  "a b"
		assertEquals(5, InlineCompletionUtil.getWordLength("\"a b\" c", DEFAULT));
	}

	/**
	 * Test that a given word detector decides what a word is.
	 */
	@Test
	public void testWordLengthWithContributedDetector() {
		// With this detector '#' is part of a word: "my#var" is 6 long, where the default detector
		// gives 2.
		IWordDetector detector = new HashWordDetector();

		assertEquals(6, InlineCompletionUtil.getWordLength("my#var x", detector));
		assertEquals(2, InlineCompletionUtil.getWordLength("#1 x", detector));
	}

	/**
	 * Test that only the quoted string at the offset counts, and how backslash
	 * escapes are read in it.
	 */
	@Test
	public void testQuotedStringsAreMatchedAtTheOffsetOnly() {
		// The unclosed quote does not turn the string further on into one, so
		// what is at the offset is an operator, and there is nothing more of
		// the same kind
		assertEquals(1, InlineCompletionUtil.getWordLength("'a \"b\"", DEFAULT), "not closed: the string further on does not count");
		// A backslash before another character stays in the string:
		//  "a\nb" "c"
		//  ->  "a\nb"
		assertEquals(6, InlineCompletionUtil.getWordLength("\"a\\nb\" \"c\"", DEFAULT), "an escape other than a quote");
		// The backslash escapes the backslash, so the quote after them closes
		// the string
		assertEquals(5, InlineCompletionUtil.getWordLength("\"a\\\\\" b", DEFAULT), "an escaped backslash does not escape the quote");
	}

	/**
	 * Test that a quoted string is a single line.
	 */
	@Test
	public void testQuotedStringsStayOnOneLine() {
		// An apostrophe in running text must not swallow the rest of the document
		assertEquals(1, InlineCompletionUtil.getWordLength("'t do\nthis isn't", DEFAULT), "an apostrophe, not a string");
		// And a string cannot span a line break at all
		assertEquals(1, InlineCompletionUtil.getWordLength("\"a\r\nb\"", DEFAULT));
	}

	/**
	 * Test that a long quoted string does not overflow the stack.
	 */
	@Test
	public void testLongQuotedStringDoesNotOverflowTheStack() {
		// 100000 escaped quotes in one string
		String text = "\"" + "a\\\" ".repeat(100_000) + "\""; //$NON-NLS-1$ //$NON-NLS-2$

		// Each repeat is four chars, a, backslash, quote and space, so the text is 400002 long.
		// None of the escaped quotes closes the string, so all of it is one word.
		assertEquals(text.length(), InlineCompletionUtil.getWordLength(text, DEFAULT));
	}

	/**
	 * Test that a surrogate pair is not split.
	 */
	@Test
	public void testSurrogatePairIsNotSplit() {
		// The two chars of one surrogate pair are counted together, and the 'x' after them is not.
		assertEquals(2, InlineCompletionUtil.getWordLength("\uD83D\uDE00x", DEFAULT));
	}

	/**
	 * The length of the first line, including its line delimiter.
	 */
	@Test
	public void testLineLength() {
		assertEquals(4, InlineCompletionUtil.getLineLength("foo\nbar"));
		// "\r\n" counts as one delimiter of two chars: 3 + 2 = 5.
		assertEquals(5, InlineCompletionUtil.getLineLength("foo\r\nbar"));
		assertEquals(4, InlineCompletionUtil.getLineLength("foo\rbar"));
		// With no delimiter, the whole content is the line.
		assertEquals(3, InlineCompletionUtil.getLineLength("foo"));
		// A leading delimiter makes an empty first line that is just the delimiter.
		assertEquals(1, InlineCompletionUtil.getLineLength("\nfoo"));
		assertEquals(0, InlineCompletionUtil.getLineLength(""));
	}
}
