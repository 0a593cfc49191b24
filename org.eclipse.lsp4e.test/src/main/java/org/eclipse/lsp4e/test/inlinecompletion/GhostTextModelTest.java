package org.eclipse.lsp4e.test.inlinecompletion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.CandidateNormalizer;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.EditKind;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.GhostText;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.GhostTextComputer;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.GhostTextLayout;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionCandidate;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionSession;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.TabKeyPolicy;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.TrackedRange;
import org.eclipse.lsp4j.InlineCompletionItem;
import org.eclipse.lsp4j.InlineCompletionList;
import org.eclipse.lsp4j.InlineCompletionTriggerKind;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.StringValue;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Tests of the pure inline completion model: the {@link GhostTextComputer}
 * visibility rules, {@link CandidateNormalizer}, {@link TrackedRange},
 * {@link GhostTextLayout} and the {@link InlineCompletionSession} cycling. No
 * UI involved.
 */
public class GhostTextModelTest {

	static GhostTextLayout.MiningSpec movedSpec(final GhostTextLayout.Kind kind, final int offset, final int length, final String firstRow, final List<String> rows, final int moved) {
		return new GhostTextLayout.MiningSpec(kind, offset, length, firstRow, rows, moved, rows.get(rows.size() - 1).length() - moved);
	}

	// ---- candidate / document helpers ----

	private static final UnaryOperator<String> NO_SNIPPETS = UnaryOperator.identity();

	private static InlineCompletionCandidate candidate(final int start, final int end, final String text) {
		return new InlineCompletionCandidate(null, start, end, text, null, text, null);
	}

	private static InlineCompletionCandidate candidate(final int start, final int end, final String text, final String filterText) {
		return new InlineCompletionCandidate(null, start, end, text, null, filterText, null);
	}

	private static @Nullable GhostText ghost(final String content, final int caret, final int start, final int end, final InlineCompletionCandidate c) {
		return GhostTextComputer.compute(new Document(content), caret, new TrackedRange(start, end), c);
	}

	private static InlineCompletionItem item(final String text, final @Nullable Range range) {
		final InlineCompletionItem item = new InlineCompletionItem();
		item.setInsertText(text);
		item.setRange(range);
		return item;
	}

	private static Range range(final int startLine, final int startChar, final int endLine, final int endChar) {
		return new Range(new Position(startLine, startChar), new Position(endLine, endChar));
	}

	/** Normalizes a single item; {@code null} when it is dropped. */
	private static @Nullable InlineCompletionCandidate normalize(final String content, final int requestOffset, final InlineCompletionItem item) {
		return CandidateNormalizer.toCandidate(item, new Document(content), requestOffset, null, NO_SNIPPETS);
	}

	// ---- GhostTextComputer ----

	@Nested
	class Computer {

		@Test
		void insertionAtTheCaret() {
			final GhostText g = ghost("hello", 5, 5, 5, candidate(5, 5, " world"));
			assertNotNull(g);
			assertEquals(5, g.anchor());
			assertEquals(" world", g.text());
		}

		@Test
		void typedTextIsRemovedFromTheGhost() {
			// server completes "hello" -> "hello world"; user typed " w"
			final GhostText g = ghost("hello w", 7, 5, 7, candidate(5, 5, " world"));
			assertNotNull(g);
			assertEquals("orld", g.text());
			assertEquals(5, g.replaceStart());
		}

		@Test
		void insertedTextCloseToTheSuggestion() {
			assertTrue(GhostTextComputer.isNearMatch("hallo", "hello world"));
			assertTrue(GhostTextComputer.isNearMatch("hxllo wxrld", "hello world"));
			assertFalse(GhostTextComputer.isNearMatch("hxxlo", "hello world"));
			assertFalse(GhostTextComputer.isNearMatch("hall", "hello world"));
			assertTrue(GhostTextComputer.isNearMatch("helo world", "hello world"));
			assertTrue(GhostTextComputer.isNearMatch("hallo there", "hello"));
			assertTrue(GhostTextComputer.isNearMatch("Hello", "hello"));
			assertFalse(GhostTextComputer.isNearMatch("HELLO", "hello"));
		}

		@Test
		void insertedTextThatIsNotCloseToTheSuggestion() {
			assertFalse(GhostTextComputer.isNearMatch("hello", "hello world"));
			assertFalse(GhostTextComputer.isNearMatch("hello world", "hello"));
			assertFalse(GhostTextComputer.isNearMatch("x", "hello"));
			assertFalse(GhostTextComputer.isNearMatch("", "hello"));
			assertFalse(GhostTextComputer.isNearMatch("hello", ""));
			// long texts
			final String longText = "a".repeat(1001);
			assertFalse(GhostTextComputer.isNearMatch("b" + longText, "c" + longText));
		}

		@Test
		void typedTextNotMatchingHidesTheGhost() {
			assertNull(ghost("hello x", 7, 5, 7, candidate(5, 5, " world")));
		}

		@Test
		void fullyTypedGhostIsNotShown() {
			assertNull(ghost("hello world", 11, 5, 11, candidate(5, 5, " world")));
		}

		@Test
		void replacementRangeStartingBeforeTheCaret() {
			// completing member access: accept replaces "." with ".log()"
			final GhostText g = ghost("console.", 8, 7, 8, candidate(7, 8, ".log()"));
			assertNotNull(g);
			assertEquals("log()", g.text());
			assertEquals(8, g.anchor());
		}

		@Test
		void backspaceInsideTheRangeGrowsTheGhostBack() {
			// candidate started from "co", user backspaced to "c": the same
			// candidate re-matches with a longer ghost
			final InlineCompletionCandidate c = candidate(0, 2, "console");
			assertEquals("nsole", ghost("co", 2, 0, 2, c).text());
			assertEquals("onsole", ghost("c", 1, 0, 1, c).text());
		}

		@Test
		void textAfterTheCaretInsideTheRangeThatEndsTheSuggestion() {
			// "print(|)" — the server replaces ")" and the suggestion ends with it
			final GhostText g = ghost("print()", 6, 6, 7, candidate(6, 7, "\"hi\")"));
			assertNotNull(g);
			assertEquals("\"hi\"", g.text());
			assertEquals(6, g.anchor());
			assertEquals(7, g.replaceEnd());
		}

		@Test
		void textAfterTheCaretInsideTheRangeThatStartsTheSuggestion() {
			// "|    x" with the completion "    return x" replacing the indent:
			// the overlap is not inserted again
			final GhostText g = ghost("    x", 0, 0, 4, candidate(0, 4, "    return x"));
			assertNotNull(g);
			assertEquals("return x", g.text());
			assertEquals(4, g.anchor());
		}

		@Test
		void textAfterTheCaretThatTheSuggestionReplacesIsNotShown() {
			// "foo(|bar)" -> "baz)" replaces "bar)"
			assertNull(ghost("foo(bar)", 4, 4, 8, candidate(4, 8, "baz)")));
		}

		@Test
		void filterTextDecidesVisibility() {
			assertNull(ghost("foo(", 4, 0, 4, candidate(0, 0, "foo()", "foo")));
			assertNull(ghost("bar", 3, 0, 3, candidate(0, 0, "foo", "barfoo")));
			// the common case: the shown ghost already reflects what was typed
			assertEquals("o()", ghost("fo", 2, 0, 2, candidate(0, 0, "foo()", "foo")).text());
		}

		@Test
		void matchingIsCaseSensitive() {
			assertNull(ghost("Hel", 3, 0, 3, candidate(0, 0, "hello")));
		}

		@Test
		void caretOutsideTheRangeHidesTheGhost() {
			// caret left of the replacement range
			assertNull(ghost("abc def", 1, 4, 4, candidate(4, 4, "x")));
			// caret right of the replacement range
			assertNull(ghost("abc def", 6, 4, 5, candidate(4, 5, "dx")));
		}

		@Test
		void surrogatePairs() {
			// the typed "\ud83d\ude00" is removed from the ghost as a whole
			final GhostText g = ghost("a\ud83d\ude00", 3, 1, 3, candidate(1, 1, "\ud83d\ude00b\ud83d\ude01"));
			assertNotNull(g);
			assertEquals("b\ud83d\ude01", g.text());
		}

		@Test
		void selectedCompletionMustBeExtended() {
			final InlineCompletionCandidate c = candidate(7, 8, ".log()");
			assertTrue(GhostTextComputer.extendsSelectedCompletion(c, 7, 8, ".log"));
			assertFalse(GhostTextComputer.extendsSelectedCompletion(c, 7, 8, ".error"));
			assertFalse(GhostTextComputer.extendsSelectedCompletion(c, 8, 8, ".log"));
		}
	}

	// ---- CandidateNormalizer ----

	@Nested
	class Normalizer {

		@Test
		void nullAndEmptyResponses() {
			final Document doc = new Document("x");
			assertTrue(CandidateNormalizer.normalize(null, doc, 1, null, NO_SNIPPETS).isEmpty());
			assertTrue(CandidateNormalizer.normalize(Either.forLeft(List.of()), doc, 1, null, NO_SNIPPETS).isEmpty());
			assertTrue(CandidateNormalizer.normalize(Either.forRight(new InlineCompletionList(List.of())), doc, 1, null, NO_SNIPPETS).isEmpty());
		}

		@Test
		void arrayAndListResponsesAreEquivalent() {
			final Document doc = new Document("x");
			final List<InlineCompletionItem> items = List.of(item("yz", null));
			assertEquals(//
					CandidateNormalizer.normalize(Either.forLeft(items), doc, 1, null, NO_SNIPPETS),
					CandidateNormalizer.normalize(Either.forRight(new InlineCompletionList(items)), doc, 1, null, NO_SNIPPETS));
		}

		@Test
		void itemsWithoutTextAreDropped() {
			final Document doc = new Document("x");
			final ArrayList<InlineCompletionItem> items = new ArrayList<>();
			items.add(null); // a null entry in the response
			items.add(new InlineCompletionItem()); // no text at all
			items.add(item("", null)); // empty text
			final InlineCompletionItem noValue = new InlineCompletionItem();
			final StringValue nullValue = new StringValue();
			nullValue.setKind("snippet"); // value left null
			noValue.setInsertText(nullValue);
			items.add(noValue);
			assertTrue(CandidateNormalizer.normalize(Either.forLeft(items), doc, 1, null, NO_SNIPPETS).isEmpty());
		}

		@Test
		void itemsNotChangingTheDocumentAreDropped() {
			assertNull(normalize("foo", 3, item("foo", range(0, 0, 0, 3))));
		}

		@Test
		void missingRangeIsAnInsertionAtTheRequestOffset() {
			final InlineCompletionCandidate c = normalize("abc", 2, item("x", null));
			assertNotNull(c);
			assertEquals(2, c.start());
			assertEquals(2, c.end());
		}

		@Test
		void invalidRangesAreDropped() {
			final String content = "abc\ndef";
			assertNull(normalize(content, 2, item("x", range(0, 0, 1, 1))));
			assertNull(normalize(content, 2, item("x", range(1, 0, 1, 1))));
			// a range not covering the request offset
			assertNull(normalize(content, 1, item("x", range(0, 2, 0, 3))));
			// a line beyond the document
			assertNull(normalize(content, 1, item("x", range(5, 0, 5, 1))));
		}

		@Test
		void reversedRangeIsSwapped() {
			final InlineCompletionCandidate c = normalize("abcdef", 3, item("xyz", range(0, 4, 0, 2)));
			assertNotNull(c);
			assertEquals(2, c.start());
			assertEquals(4, c.end());
		}

		@Test
		void characterBeyondTheLineEndIsClampedBeforeTheDelimiter() {
			// a character beyond the line end clamps to the line end excluding
			// its delimiter, for both "\n" and "\r\n" lines
			for (final String delimiter : List.of("\n", "\r\n")) {
				final InlineCompletionCandidate c = normalize("abc" + delimiter + "def", 3, item("xyz", range(0, 1, 0, 99)));
				assertNotNull(c);
				assertEquals(3, c.end(), "range end with delimiter " + delimiter.length());
			}
		}

		@Test
		void rangeSplittingASurrogatePairIsDropped() {
			assertNull(normalize("a\ud83d\ude00", 3, item("x", range(0, 2, 0, 3))));
		}

		@Test
		void lineDelimitersAreNormalizedToTheDocument() {
			// delimiters in the response are converted to the document's CRLF
			assertEquals("x\r\ny\r\nz", normalize("a\r\nb", 1, item("x\ny\rz", null)).text());
			// CRLF in the response is converted to the document's LF
			assertEquals("x\ny", normalize("a\nb", 1, item("x\r\ny", null)).text());
		}

		@Test
		void theCaretLinesDelimiterWins() {
			// mixed delimiters: the line at the caret decides
			assertEquals("x\ry", normalize("a\rb\nc", 1, item("x\ny", null)).text());
			assertEquals("x\r\ny", normalize("a\r\nb", 4, item("x\ny", null)).text());
		}

		@Test
		void snippetsArePreviewedExpanded() {
			final InlineCompletionItem snippetItem = new InlineCompletionItem();
			snippetItem.setInsertText(new StringValue("snippet", "f(${1:a}, $2)$0"));
			final InlineCompletionCandidate c = CandidateNormalizer.toCandidate(snippetItem, new Document(""), 0, null, snippet -> "f(a, )");
			assertNotNull(c);
			assertEquals("f(a, )", c.text());
			assertEquals("f(${1:a}, $2)$0", c.snippet());
			// without a filterText the expanded preview is the filter text
			assertEquals("f(a, )", c.filterText());
		}

		@Test
		void unknownStringValueKindIsPlainText() {
			final InlineCompletionItem other = new InlineCompletionItem();
			other.setInsertText(new StringValue("markdown", "*x*"));
			final InlineCompletionCandidate c = normalize("", 0, other);
			assertNotNull(c);
			assertEquals("*x*", c.text());
			assertNull(c.snippet());
		}

		@Test
		void emptyFilterTextFallsBackToTheText() {
			final InlineCompletionItem i = item("abc", null);
			i.setFilterText("");
			assertEquals("abc", normalize("", 0, i).filterText());
			i.setFilterText("ab");
			assertEquals("ab", normalize("", 0, i).filterText());
		}

		@Test
		void duplicatesAreSkippedAndTheNumberIsLimited() {
			final ArrayList<InlineCompletionCandidate> list = new ArrayList<>();
			CandidateNormalizer.addDistinct(list, List.of(candidate(0, 0, "a"), candidate(0, 0, "a"), candidate(0, 1, "a")));
			assertEquals(2, list.size());
			final ArrayList<InlineCompletionCandidate> many = new ArrayList<>();
			for (int i = 0; i < 50; i++) {
				many.add(candidate(0, 0, "x" + i));
			}
			CandidateNormalizer.addDistinct(list, many);
			assertEquals(20, list.size());
			assertEquals("x0", list.get(2).text());
		}
	}

	// ---- TrackedRange ----

	@Nested
	class Ranges {

		/**
		 * The range, {@code (change offset, deleted length, inserted length)} and
		 * the expected start:end after the change. {@code null} is a deleted range.
		 */
		@ParameterizedTest(name = "[{0},{1}] replace({2},{3},{4}) -> {5}")
		@CsvSource({ //
				"5,5, 5,0,1, 5:6", // insertion at an empty range
				"5,8, 8,0,2, 5:10", // insertion at the range end
				"5,8, 5,0,1, 5:9", // insertion at the range start
				"5,8, 3,0,2, 7:10", // insertion before the range
				"5,8, 3,2,0, 3:6", // deletion before the range
				"5,8, 9,0,1, 5:8", // insertion beyond the range end
				"5,8, 8,1,0, 5:8", // deletion behind the range end
				"5,8, 6,1,0, 5:7", // deletion inside the range
				"5,8, 6,1,3, 5:10", // replacement inside the range
				"5,8, 7,3,0, 5:7", // deletion across the range end
				"5,8, 4,2,0, null" }) // deletion across the range start
		void trackedRange(final int start, final int end, final int offset, final int deleted, final int inserted, final String expected) {
			final TrackedRange result = new TrackedRange(start, end).apply(offset, deleted, inserted);
			assertEquals(expected, result == null ? "null" : result.start() + ":" + result.end());
		}
	}

	// ---- GhostTextLayout ----

	@Nested
	class Layout {

		private List<GhostTextLayout.MiningSpec> layout(final String content, final int anchor, final String text) throws Exception {
			return layout(content, anchor, text, 4, line -> true, false);
		}

		private List<GhostTextLayout.MiningSpec> layout(final String content, final int anchor, final String text, final int tabWidth, final IntPredicate visible, final boolean firstRowOnly) throws Exception {
			return GhostTextLayout.layout(new Document(content), new GhostText(anchor, text, anchor, anchor, candidate(anchor, anchor, text)), tabWidth, visible, firstRowOnly, null);
		}

		private static void assertSpec(final GhostTextLayout.MiningSpec spec, final GhostTextLayout.Kind kind, final int offset, final int length, final String firstRow, final List<String> rows) {
			assertEquals(kind, spec.kind());
			assertEquals(offset, spec.offset(), "offset");
			assertEquals(length, spec.length(), "length");
			assertEquals(firstRow, spec.firstRow());
			assertEquals(rows, spec.rows());
		}

		/** A single line ghost is one mining of one row at the caret, anywhere on that line including its boundaries. */
		@ParameterizedTest(name = "{0}")
		@CsvSource({ //
				"start of a line,      foo,       0", //
				"middle of a line,     foo,       1", //
				"end of a line,        'ab\\ncd', 2", //
				"empty line,           'a\\n\\nb', 2", //
				"whitespace-only line, '    \\nb', 4" })
		void singleLineGhostIsOneMiningAtTheCaret(final String where, final String content, final int anchor) throws Exception {
			final List<GhostTextLayout.MiningSpec> specs = layout(content.translateEscapes(), anchor, "x");
			assertEquals(1, specs.size(), where);
			assertSpec(specs.get(0), GhostTextLayout.Kind.CONTENT, anchor, 1, "x", List.of());
		}

		@Test
		void atTheEndOfACrlfLineTheMiningCoversTheCarriageReturn() throws Exception {
			// the caret is before "\r\n": the mining covers the '\r'
			final List<GhostTextLayout.MiningSpec> crlf = layout("ab\r\ncd", 2, "x");
			assertSpec(crlf.get(0), GhostTextLayout.Kind.CONTENT, 2, 1, "x", List.of());
			assertEquals('\r', new Document("ab\r\ncd").getChar(crlf.get(0).offset()));
		}

		@Test
		void multiLineGhostContinuesAboveTheNextLine() throws Exception {
			final List<GhostTextLayout.MiningSpec> specs = layout("a\nb", 1, "x\ny\nz");
			assertEquals(2, specs.size());
			assertSpec(specs.get(0), GhostTextLayout.Kind.CONTENT, 1, 1, "x", List.of());
			assertSpec(specs.get(1), GhostTextLayout.Kind.HEADER, 2, 1, "", List.of("y", "z"));
		}

		@Test
		void endOfDocumentIsOneMining() throws Exception {
			// last line without trailing delimiter
			assertEquals(//
					List.of(new GhostTextLayout.MiningSpec(GhostTextLayout.Kind.END_OF_DOCUMENT, 3, 0, "x", List.of())),
					layout("abc", 3, "x"));
			final List<GhostTextLayout.MiningSpec> specs = layout("abc", 3, "x\ny\nz");
			assertEquals(1, specs.size());
			assertSpec(specs.get(0), GhostTextLayout.Kind.END_OF_DOCUMENT, 3, 0, "x", List.of("y", "z"));
			// the last line after a trailing delimiter is empty as well
			assertEquals(//
					List.of(new GhostTextLayout.MiningSpec(GhostTextLayout.Kind.END_OF_DOCUMENT, 2, 0, "x", List.of("y"))),
					layout("a\n", 2, "x\ny"));
		}

		@Test
		void lastLineMiddleMultiLine() throws Exception {
			assertEquals(//
					List.of(new GhostTextLayout.MiningSpec(GhostTextLayout.Kind.END_OF_DOCUMENT, 2, 0, "x", List.of("yb"), 1, 1)),
					layout("ab", 1, "x\ny"));
		}

		@Test
		void nextLineIsTheEmptyLastLine() throws Exception {
			final List<GhostTextLayout.MiningSpec> specs = layout("a\n", 1, "x\ny");
			assertEquals(2, specs.size());
			assertSpec(specs.get(0), GhostTextLayout.Kind.CONTENT, 1, 1, "x", List.of());
			assertSpec(specs.get(1), GhostTextLayout.Kind.END_OF_DOCUMENT, 2, 0, "", List.of("y"));
		}

		@Test
		void emptyDocument() throws Exception {
			assertSpec(layout("", 0, "x\ny").get(0), GhostTextLayout.Kind.END_OF_DOCUMENT, 0, 0, "x", List.of("y"));
		}

		@Test
		void tabsAreExpandedFromTheCaretColumn() throws Exception {
			// the inline part starts after a tab, at visual column 4
			final List<GhostTextLayout.MiningSpec> specs = layout("\t\nz", 1, "a\tb\n\tc", 4, line -> true, false);
			assertSpec(specs.get(0), GhostTextLayout.Kind.CONTENT, 1, 1, "a   b", List.of());
			assertSpec(specs.get(1), GhostTextLayout.Kind.HEADER, 2, 1, "", List.of("    c"));
			// the expansion itself: one tab-stop
			assertEquals("ab  c", GhostTextLayout.expandTabs("ab\tc", 0, 4));
			assertEquals(6, GhostTextLayout.visualColumn("\tab", 4));
		}

		@Test
		void blankRowsAreKept() throws Exception {
			final List<GhostTextLayout.MiningSpec> specs = layout("a\nb", 1, "x\n\ny\n");
			// empty rows are shown as a single space
			assertSpec(specs.get(1), GhostTextLayout.Kind.HEADER, 2, 1, "", List.of(" ", "y", " "));
		}

		@Test
		void ghostStartingWithANewlineHasNoInlinePart() throws Exception {
			final List<GhostTextLayout.MiningSpec> specs = layout("a\nb", 1, "\ny");
			assertEquals(1, specs.size());
			assertSpec(specs.get(0), GhostTextLayout.Kind.HEADER, 2, 1, "", List.of("y"));
		}

		@Test
		void hugeSuggestionsAreTruncated() throws Exception {
			final String text = "x".repeat(5000) + "\nline".repeat(40);
			final List<GhostTextLayout.MiningSpec> specs = layout("a\nb", 1, text);
			assertEquals(2001, specs.get(0).firstRow().length());
			final List<String> rows = specs.get(1).rows();
			assertEquals(30, rows.size());
			assertEquals("\u2026 +11 more lines", rows.get(rows.size() - 1));
		}

		@Test
		void foldedNextLineIsSkipped() throws Exception {
			// line 1 folded: the rows go above line 2
			final List<GhostTextLayout.MiningSpec> specs = layout("a\nb\nc", 1, "x\ny", 4, line -> line != 1, false);
			assertSpec(specs.get(1), GhostTextLayout.Kind.HEADER, 4, 1, "", List.of("y"));
			// no visible line below: the rows go to the end of the document
			final List<GhostTextLayout.MiningSpec> allFolded = layout("a\nb\nc", 1, "x\ny", 4, line -> line == 0, false);
			assertSpec(allFolded.get(1), GhostTextLayout.Kind.END_OF_DOCUMENT, 5, 0, "", List.of("y"));
		}

		// ---- the text after the caret that the suggestion ends with ----

		private @Nullable IRegion moved(final String content, final int anchor, final String text, final boolean firstRowOnly) throws Exception {
			final IDocument doc = new Document(content);
			final GhostText ghost = new GhostText(anchor, text, anchor, anchor, candidate(anchor, anchor, text));
			return GhostTextLayout.movedText(doc, ghost, GhostTextLayout.layout(doc, ghost, 4, line -> true, firstRowOnly, null));
		}

		@Test
		void inTheMiddleOfALineTheRestOfTheLineEndsTheLastRow() throws Exception {
			assertEquals(//
					List.of(new GhostTextLayout.MiningSpec(GhostTextLayout.Kind.CONTENT, 9, 1, "x,", List.of()), movedSpec(GhostTextLayout.Kind.HEADER, 10, 1, "", List.of("  y, arg)"), 4)),
					layout("call(arg)\nnext", 5, "x,\n  y, "));
			// the source offsets map the moved text back to its document range
			assertEquals(new Region(5, 4), moved("call(arg)\nnext", 5, "x,\n  y, ", false));
		}

		@Test
		void textAfterTheCaretThatTheSuggestionEndsWithEndsTheLastRow() throws Exception {
			assertEquals(//
					List.of(movedSpec(GhostTextLayout.Kind.HEADER, 6, 1, "", List.of("  a", ")"), 1)),
					layout("foo()\nz", 4, "\n  a\n"));
		}

		@Test
		void ghostStartingWithANewlineInTheMiddleOfALine() throws Exception {
			assertEquals(//
					List.of(movedSpec(GhostTextLayout.Kind.HEADER, 9, 1, "", List.of("  xbar)"), 4)),
					layout("foo(bar)\nz", 4, "\n  x"));
		}

		@Test
		void inTheMiddleOfTheLastLineTheRestEndsTheRowsBelowIt() throws Exception {
			// the rest of the last line ends the rows at the end of the document
			assertEquals(//
					List.of(movedSpec(GhostTextLayout.Kind.END_OF_DOCUMENT, 9, 0, "x", List.of("yarg)"), 4)),
					layout("call(arg)", 5, "x\ny"));
		}

		@Test
		void theMovedTextEndsBeforeTheLineDelimiter() throws Exception {
			// the delimiter behind the caret is not part of the moved text
			assertEquals(//
					List.of(//
							new GhostTextLayout.MiningSpec(GhostTextLayout.Kind.CONTENT, 2, 1, "x", List.of()),
							new GhostTextLayout.MiningSpec(GhostTextLayout.Kind.HEADER, 4, 1, "", List.of("yb"), 1, 1)),
					layout("ab\r\ncd", 1, "x\ny"));
			assertEquals(new Region(1, 1), moved("ab\r\ncd", 1, "x\ny", false));
		}

		@Test
		void tabsInTheMovedTextAreExpandedFromWhereTheLastRowEnds() throws Exception {
			// the moved text continues the last row's visual column
			assertEquals(//
					List.of("  y b"),
					layout("a\tb\nz", 1, "x\n  y").get(1).rows());
			assertEquals(2, layout("a\tb\nz", 1, "x\n  y").get(1).moved());
			assertArrayEquals(new int[] { 0, 1 }, GhostTextLayout.movedRowSources("\tb", 3, 4));
			assertArrayEquals(new int[] { 0, 0, 0, 1 }, GhostTextLayout.movedRowSources("\tb", 5, 4));
		}

		@Test
		void theMovedTextFollowsTheTruncationRow() throws Exception {
			// the moved text follows the truncation marker
			final List<String> rows = layout("a(b)\nz", 2, "x" + "\nl".repeat(40)).get(1).rows();
			assertEquals(30, rows.size());
			assertEquals("\u2026 +11 more lines b)", rows.get(rows.size() - 1));
			assertEquals(2, layout("a(b)\nz", 2, "x" + "\nl".repeat(40)).get(1).moved());
		}

		@Test
		void longMovedTextIsTruncated() throws Exception {
			final String row = layout("a" + "b".repeat(3000) + "\nz", 1, "x\ny").get(1).rows().get(0);
			assertEquals("y" + "b".repeat(2000) + "\u2026", row);
			// the truncation marker points at no single source character
			final int[] sources = GhostTextLayout.movedRowSources("b".repeat(3000), 1, 4);
			assertEquals(2001, sources.length);
			assertEquals(-1, sources[sources.length - 1], "the ellipsis shows no moved character");
		}

		@Test
		void nothingMovesForSingleLineGhostsAtTheEndOfALineOrWithOnlyTheFirstRow() throws Exception {
			// single-line suggestions move nothing
			assertNull(moved("foo", 1, "x", false));
			assertNull(moved("ab\ncd", 2, "x\ny", false));
			// the first row render has no extra rows to carry the moved text
			assertNull(moved("call(arg)\nnext", 5, "x,\n  y, ", true));
			// the end of the document has no line to move below
			assertNull(moved("abc", 3, "x\ny", false));
		}

		// ---- layout with word wrap ----

		private List<GhostTextLayout.MiningSpec> wrapped(final String content, final int anchor, final String text, final int width) throws Exception {
			return GhostTextLayout.layout(new Document(content), new GhostText(anchor, text, anchor, anchor, candidate(anchor, anchor, text)), 4, line -> true, false,
					line -> IntStream.iterate(width, i -> i < line.length(), i -> i + width).toArray());
		}

		private @Nullable IRegion movedWrapped(final String content, final int anchor, final String text, final int width) throws Exception {
			final Document doc = new Document(content);
			final GhostText ghost = new GhostText(anchor, text, anchor, anchor, candidate(anchor, anchor, text));
			return GhostTextLayout.movedText(doc, ghost, wrapped(content, anchor, text, width));
		}

		@Test
		void withWordWrapLongRowsWrap() throws Exception {
			assertEquals(//
					List.of(//
							new GhostTextLayout.MiningSpec(GhostTextLayout.Kind.CONTENT, 1, 1, "x", List.of()),
							new GhostTextLayout.MiningSpec(GhostTextLayout.Kind.HEADER, 2, 1, "", List.of("y".repeat(10), "y".repeat(10), "yyyyy"))),
					wrapped("a\nb", 1, "x\n" + "y".repeat(25), 10));
		}

		@Test
		void withWordWrapAFirstLineLongerThanTheVisualLineGoesOnBelow() throws Exception {
			assertEquals(//
					List.of(//
							new GhostTextLayout.MiningSpec(GhostTextLayout.Kind.CONTENT, 2, 1, "x".repeat(8), List.of()),
							new GhostTextLayout.MiningSpec(GhostTextLayout.Kind.HEADER, 3, 1, "", List.of("x".repeat(7)))),
					wrapped("ab\nz", 2, "x".repeat(15), 10));
			assertNull(movedWrapped("ab\nz", 2, "x".repeat(15), 10));
		}

		@Test
		void withWordWrapASingleLineGhostGoingOnBelowMovesTheRestOfTheLine() throws Exception {
			assertEquals(//
					List.of(//
							new GhostTextLayout.MiningSpec(GhostTextLayout.Kind.CONTENT, 9, 1, "x".repeat(5), List.of()),
							new GhostTextLayout.MiningSpec(GhostTextLayout.Kind.HEADER, 10, 1, "", List.of("x".repeat(5) + "arg)"), 4, 5)),
					wrapped("call(arg)\nz", 5, "x".repeat(10), 10));
			assertEquals(new Region(5, 4), movedWrapped("call(arg)\nz", 5, "x".repeat(10), 10));
		}

		@Test
		void withWordWrapAGhostThatFitsLeavesTheRestOfTheLineWhereItIs() throws Exception {
			// the text ends before the wrap, nothing goes below the caret
			assertEquals(//
					List.of(new GhostTextLayout.MiningSpec(GhostTextLayout.Kind.CONTENT, 5, 1, "x", List.of())),
					wrapped("call(arg, more, and more)\nz", 5, "x", 10));
			assertNull(movedWrapped("call(arg, more, and more)\nz", 5, "x", 10));
		}

		@Test
		void withWordWrapTheMovedTextCanSpanRows() throws Exception {
			assertEquals(//
					List.of(//
							new GhostTextLayout.MiningSpec(GhostTextLayout.Kind.CONTENT, 18, 1, "x", List.of()),
							new GhostTextLayout.MiningSpec(GhostTextLayout.Kind.HEADER, 19, 1, "", List.of("y" + "a".repeat(9), "aaa)"), 13, 1)),
					wrapped("call(" + "a".repeat(12) + ")\nz", 5, "x\ny", 10));
		}

		@Test
		void withWordWrapAGhostStartingTheNextVisualLineHasNoInlinePart() throws Exception {
			// "0123456789" ends exactly at the wrap, the ghost starts the next visual line
			assertEquals(//
					List.of(new GhostTextLayout.MiningSpec(GhostTextLayout.Kind.HEADER, 11, 1, "", List.of("xy"))),
					wrapped("0123456789\nz", 10, "xy", 10));
		}

		@Test
		void withWordWrapOnlyTheFirstRowWhileThePopupIsOpen() throws Exception {
			final String text = "x".repeat(15);
			assertEquals(//
					List.of(new GhostTextLayout.MiningSpec(GhostTextLayout.Kind.CONTENT, 2, 1, text, List.of())),
					GhostTextLayout.layout(new Document("ab\nz"), new GhostText(2, text, 2, 2, candidate(2, 2, text)), 4, line -> true, true, line -> new int[] { 10 }));
		}

		@Test
		void controlAndBidiCharactersAreShownVisibly() {
			assertEquals("\u2407a\ufffdb\u2421", GhostTextLayout.sanitize("\u0007a\u202eb\u007f"));
			assertEquals("plain", GhostTextLayout.sanitize("plain"));
		}

		@Test
		void onlyTheFirstRowWhileThePopupIsOpen() throws Exception {
			final List<GhostTextLayout.MiningSpec> specs = layout("a\nb", 1, "x\ny", 4, line -> true, true);
			assertEquals(1, specs.size());
			assertSpec(specs.get(0), GhostTextLayout.Kind.CONTENT, 1, 1, "x", List.of());
		}
	}

	// ---- EditKind / TabKeyPolicy ----

	@Nested
	class Policies {

		@Test
		void editKinds() {
			assertEquals(EditKind.TYPE_AT_CARET, EditKind.classify(3, 3, 0, "a"));
			assertEquals(EditKind.TYPE_AT_CARET, EditKind.classify(3, 3, 0, "abc\ndef"));
			assertEquals(EditKind.BACKSPACE_AT_CARET, EditKind.classify(3, 2, 1, ""));
			assertEquals(EditKind.DELETE_AT_CARET, EditKind.classify(3, 3, 1, ""));
			assertEquals(EditKind.OTHER, EditKind.classify(3, 3, 1, "a"));
			assertEquals(EditKind.OTHER, EditKind.classify(3, 10, 0, "a"));
			assertFalse(EditKind.OTHER.triggersAutomatically());
			assertTrue(EditKind.TYPE_AT_CARET.triggersAutomatically());
		}

		@Test
		void tab() {
			// plain Tab with a ghost accepts
			assertTrue(TabKeyPolicy.tabAccepts('\t', 0, true, "foo", "bar", "\t"));
			// ... without a ghost it indents as always
			assertFalse(TabKeyPolicy.tabAccepts('\t', 0, false, "foo", "bar", "\t"));
			// in the indentation, a ghost starting with what the Tab inserts
			// lets the Tab indent
			assertFalse(TabKeyPolicy.tabAccepts('\t', 0, true, "", "    return x", "    "));
			assertFalse(TabKeyPolicy.tabAccepts('\t', 0, true, "  ", "\treturn x", "\t"));
			assertFalse(TabKeyPolicy.tabAccepts('\t', 0, true, "  ", "  return x", "  "));
			// ... any other ghost is accepted
			assertTrue(TabKeyPolicy.tabAccepts('\t', 0, true, "", "    return x", "\t"));
			assertTrue(TabKeyPolicy.tabAccepts('\t', 0, true, "", "\treturn x", "    "));
			assertTrue(TabKeyPolicy.tabAccepts('\t', 0, true, "", "  return x", "    "));
			assertTrue(TabKeyPolicy.tabAccepts('\t', 0, true, "x", "    y", "    "));
		}

		@Test
		void tabInsertion() {
			// without spaces for tabs: the raw tab
			assertEquals("\t", TabKeyPolicy.tabInsertion("  ", 4, false));
			// with spaces for tabs: spaces up to the next tab stop
			assertEquals("    ", TabKeyPolicy.tabInsertion("", 4, true));
			assertEquals("  ", TabKeyPolicy.tabInsertion("  ", 4, true));
			assertEquals("    ", TabKeyPolicy.tabInsertion("\t", 4, true));
			assertEquals("   ", TabKeyPolicy.tabInsertion("\t ", 4, true));
		}

		@Test
		void modifiedTabIsNeverConsumed() {
			assertFalse(TabKeyPolicy.tabAccepts('\t', SWT.SHIFT, true, "foo", "bar", "\t"));
			assertFalse(TabKeyPolicy.tabAccepts('\t', SWT.CTRL, true, "foo", "bar", "\t"));
			// other keys are not consumed
			assertFalse(TabKeyPolicy.tabAccepts('a', 0, true, "foo", "bar", "\t"));
		}
	}

	// ---- InlineCompletionSession cycling ----

	@Nested
	class Session {

		private final IDocument doc = new Document("hello");

		private InlineCompletionSession session(final InlineCompletionCandidate... candidates) {
			final InlineCompletionSession session = new InlineCompletionSession(InlineCompletionTriggerKind.Invoked, false);
			session.addCandidates(List.of(candidates));
			return session;
		}

		@Test
		void cyclingWrapsAround() {
			final InlineCompletionSession s = session(candidate(5, 5, " a"), candidate(5, 5, " b"), candidate(5, 5, " c"));
			assertEquals(" a", s.current(doc, 5).text());
			assertEquals(" b", s.cycle(doc, 5, true).text());
			assertEquals(" c", s.cycle(doc, 5, true).text());
			assertEquals(" a", s.cycle(doc, 5, true).text());
			assertEquals(" c", s.cycle(doc, 5, false).text());
			assertArrayEquals(new int[] { 3, 3 }, s.position(doc, 5));
		}

		@Test
		void typingThroughKeepsTheCurrentCandidateWhileItMatches() throws Exception {
			final InlineCompletionSession s = session(candidate(5, 5, " world"), candidate(5, 5, " there"));
			doc.replace(5, 0, " t");
			s.documentChanged(5, 0, 2);
			// " world" no longer matches, " there" does
			assertEquals("here", s.current(doc, 7).text());
			assertArrayEquals(new int[] { 1, 1 }, s.position(doc, 7));
		}

		@Test
		void aChangeBeforeTheRangeStartInvalidatesTheCandidate() throws Exception {
			final InlineCompletionSession s = session(candidate(5, 5, " world"));
			doc.replace(4, 1, "");
			s.documentChanged(4, 1, 0);
			assertNull(s.current(doc, 4));
		}
	}
}
