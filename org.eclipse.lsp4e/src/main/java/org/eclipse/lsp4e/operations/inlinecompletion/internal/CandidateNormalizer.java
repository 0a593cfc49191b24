package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.lsp4e.LanguageServerWrapper;
import org.eclipse.lsp4j.InlineCompletionItem;
import org.eclipse.lsp4j.InlineCompletionList;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.StringValue;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Turns the items of an inline completion response into candidates in
 * document offsets, dropping those that cannot be shown.
 */
public final class CandidateNormalizer {

	/** The most candidates a session holds. */
	public static final int MAX_CANDIDATES = 20;

	private static final String SNIPPET_KIND = "snippet"; //$NON-NLS-1$

	private CandidateNormalizer() {
	}

	/**
	 * @param requestOffset
	 *            the offset the request was sent for
	 * @param snippetExpander
	 *            turns a snippet into the text it inserts
	 * @return the candidates of the response's items that can be shown
	 */
	public static List<InlineCompletionCandidate> normalize(final @Nullable Either<List<InlineCompletionItem>, InlineCompletionList> response, final IDocument document,
			final int requestOffset, final @Nullable LanguageServerWrapper server, final UnaryOperator<String> snippetExpander) {
		final List<InlineCompletionCandidate> candidates = new ArrayList<>();
		final @Nullable List<InlineCompletionItem> items = response == null ? null : response.map(list -> list, InlineCompletionList::getItems);
		if (items != null) {
			for (final InlineCompletionItem item : items) {
				final InlineCompletionCandidate candidate = toCandidate(item, document, requestOffset, server, snippetExpander);
				if (candidate != null) {
					candidates.add(candidate);
				}
			}
		}
		return candidates;
	}

	/**
	 * @return the candidate of {@code item}, {@code null} when it has no text, an
	 *         invalid range (not on one line, not covering the request offset,
	 *         splitting a surrogate pair) or does not change the document
	 */
	public static @Nullable InlineCompletionCandidate toCandidate(final @Nullable InlineCompletionItem item, final IDocument document, final int requestOffset,
			final @Nullable LanguageServerWrapper server, final UnaryOperator<String> snippetExpander) {
		if (item == null || item.getInsertText() == null || requestOffset < 0 || requestOffset > document.getLength()) {
			return null;
		}
		String text;
		@Nullable String snippet = null;
		if (item.getInsertText().isLeft()) {
			text = item.getInsertText().getLeft();
		} else {
			final StringValue value = item.getInsertText().getRight();
			if (value == null || value.getValue() == null) {
				return null;
			}
			final String raw = value.getValue();
			// the snippet is previewed expanded; any other kind is plain text
			if (SNIPPET_KIND.equals(value.getKind())) {
				snippet = raw;
				text = snippetExpander.apply(raw);
			} else {
				text = raw;
			}
		}
		if (text == null || text.isEmpty()) {
			return null;
		}
		int start = requestOffset;
		int end = requestOffset;
		final Range range = item.getRange();
		if (range != null) {
			if (range.getStart() == null || range.getEnd() == null || range.getStart().getLine() != range.getEnd().getLine()) {
				return null;
			}
			start = offset(document, range.getStart());
			end = offset(document, range.getEnd());
			if (start > end) {
				final int swap = start;
				start = end;
				end = swap;
			}
			if (start < 0 || start > requestOffset || end < requestOffset || splitsSurrogatePair(document, start) || splitsSurrogatePair(document, end)) {
				return null;
			}
		}
		final String delimiter = lineDelimiter(document, requestOffset);
		text = convertDelimiters(text, delimiter);
		try {
			if (text.equals(document.get(start, end - start))) {
				return null;
			}
		} catch (final BadLocationException e) {
			return null;
		}
		final String filterText = item.getFilterText() == null || item.getFilterText().isEmpty() ? text : convertDelimiters(item.getFilterText(), delimiter);
		return new InlineCompletionCandidate(server, start, end, text, snippet, filterText, item.getCommand());
	}

	/**
	 * Adds those of {@code more} that {@code target} does not hold yet, a
	 * candidate with the same range and text being a duplicate, as long as
	 * {@code target} holds less than {@link #MAX_CANDIDATES}.
	 */
	public static void addDistinct(final List<InlineCompletionCandidate> target, final List<InlineCompletionCandidate> more) {
		for (final InlineCompletionCandidate candidate : more) {
			if (target.size() >= MAX_CANDIDATES) {
				return;
			}
			if (target.stream().noneMatch(c -> c.start() == candidate.start() && c.end() == candidate.end() && c.text().equals(candidate.text()))) {
				target.add(candidate);
			}
		}
	}

	/**
	 * @return the offset of {@code position}, a character beyond the line end
	 *         clamped to it, -1 for a line outside the document
	 */
	private static int offset(final IDocument document, final Position position) {
		if (position.getLine() < 0 || position.getLine() >= document.getNumberOfLines() || position.getCharacter() < 0) {
			return -1;
		}
		try {
			final IRegion line = document.getLineInformation(position.getLine());
			return line.getOffset() + Math.min(position.getCharacter(), line.getLength());
		} catch (final BadLocationException e) {
			return -1;
		}
	}

	private static boolean splitsSurrogatePair(final IDocument document, final int offset) {
		try {
			return offset > 0 && offset < document.getLength() && Character.isHighSurrogate(document.getChar(offset - 1))
					&& Character.isLowSurrogate(document.getChar(offset));
		} catch (final BadLocationException e) {
			return true;
		}
	}

	/**
	 * @return the delimiter of the line at {@code offset}, the document's when
	 *         that line has none
	 */
	private static String lineDelimiter(final IDocument document, final int offset) {
		try {
			final String delimiter = document.getLineDelimiter(document.getLineOfOffset(offset));
			if (delimiter != null) {
				return delimiter;
			}
		} catch (final BadLocationException e) {
			// the document's delimiter then
		}
		return TextUtilities.getDefaultLineDelimiter(document);
	}

	private static String convertDelimiters(final String text, final String delimiter) {
		return text.replaceAll("\r\n|\r|\n", delimiter); //$NON-NLS-1$
	}
}
