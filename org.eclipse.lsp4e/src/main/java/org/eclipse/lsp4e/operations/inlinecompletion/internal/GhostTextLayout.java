package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntPredicate;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

/**
 * Lays a ghost text out as the code minings that draw it: the first row inline
 * at the caret, the further rows above the next visible line (or at the end of
 * the document). When the ghost goes on below the caret line, the rest of that
 * line after the caret is moved behind its last row.
 */
public final class GhostTextLayout {

	/** Longest row drawn, in characters, before it is cut with an ellipsis. */
	static final int MAX_ROW_LENGTH = 2000;
	/** Most rows drawn below the caret line, the last one saying how many more there are. */
	static final int MAX_ROWS = 30;
	private static final char ELLIPSIS = '\u2026';

	public enum Kind {
		/** A line content mining drawing the first row before the character at {@code offset}. */
		CONTENT,
		/** A line header mining drawing the rows above the line starting at {@code offset}. */
		HEADER,
		/** A mining at the end of the document, drawing the first row inline and the rows below it. */
		END_OF_DOCUMENT
	}

	/**
	 * One code mining of a ghost text.
	 *
	 * @param kind
	 *            what mining it is
	 * @param offset
	 *            the document offset it is at
	 * @param length
	 *            the number of characters it covers: 1, 0 for the end of the
	 *            document
	 * @param firstRow
	 *            the text drawn inline, empty for none
	 * @param rows
	 *            the rows drawn below the caret line
	 * @param moved
	 *            the number of characters at the end of the rows that show the
	 *            rest of the caret line, 0 for none
	 * @param movedStart
	 *            the index where they start in the last row, before word wrap
	 *            split it
	 */
	public record MiningSpec(Kind kind, int offset, int length, String firstRow, List<String> rows, int moved, int movedStart) {

		public MiningSpec {
			rows = List.copyOf(rows);
		}

		/** A mining showing no moved text. */
		public MiningSpec(final Kind kind, final int offset, final int length, final String firstRow, final List<String> rows) {
			this(kind, offset, length, firstRow, rows, 0, 0);
		}
	}

	private GhostTextLayout() {
	}

	/**
	 * @param lineVisible
	 *            whether a document line is shown (not folded away)
	 * @param firstRowOnly
	 *            whether to draw only the first row, inline, for instance while
	 *            a popup covers the lines below
	 * @param wrapOffsets
	 *            with word wrap on, the offsets at which a line of the given text
	 *            wraps; {@code null} without word wrap
	 * @return the minings drawing the ghost text
	 */
	public static List<MiningSpec> layout(final IDocument document, final GhostText ghost, final int tabWidth, final IntPredicate lineVisible,
			final boolean firstRowOnly, final @Nullable Function<String, int[]> wrapOffsets) throws BadLocationException {
		final int anchor = ghost.anchor();
		final int line = document.getLineOfOffset(anchor);
		final IRegion lineInfo = document.getLineInformation(line);
		final int lineEnd = lineInfo.getOffset() + lineInfo.getLength();
		final String before = expandTabs(document.get(lineInfo.getOffset(), anchor - lineInfo.getOffset()), 0, tabWidth);
		final String rest = document.get(anchor, lineEnd - anchor);

		final String[] lines = ghost.text().split("\r\n|\r|\n", -1); //$NON-NLS-1$
		String firstRow = row(lines[0], before.length(), tabWidth);
		// the visual line that the first of the rows continues, when the first row goes on below
		String continued = ""; //$NON-NLS-1$
		final List<String> rows = new ArrayList<>();
		if (!firstRowOnly) {
			for (int i = 1; i < lines.length; i++) {
				rows.add(row(lines[i], 0, tabWidth));
			}
			if (wrapOffsets != null) {
				// the part of the first row beyond the caret's visual line goes on below
				for (final int offset : wrapOffsets.apply(before + firstRow)) {
					if (offset >= before.length() && offset < before.length() + firstRow.length()) {
						rows.add(0, firstRow.substring(offset - before.length()));
						firstRow = firstRow.substring(0, offset - before.length());
						continued = before + firstRow;
						break;
					}
				}
			}
		}
		if (firstRow.isEmpty() && rows.isEmpty()) {
			return List.of();
		}
		final boolean cut = rows.size() > MAX_ROWS;
		if (cut) {
			final int more = rows.size() - (MAX_ROWS - 1);
			rows.subList(MAX_ROWS - 1, rows.size()).clear();
			rows.add(ELLIPSIS + " +" + more + " more lines"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// with rows below the caret line, the rest of that line ends the last row
		int moved = 0;
		int movedStart = 0;
		if (!rows.isEmpty() && !rest.isEmpty()) {
			final int last = rows.size() - 1;
			final StringBuilder row = new StringBuilder(rows.get(last));
			if (cut) {
				row.append(' '); // sets the moved text apart from the truncation marker
			}
			movedStart = row.length();
			final String sanitizedRest = sanitize(rest);
			for (final int source : movedRowSources(rest, row.length(), tabWidth)) {
				row.append(source < 0 ? ELLIPSIS : rest.charAt(source) == '\t' ? ' ' : sanitizedRest.charAt(source));
			}
			moved = row.length() - movedStart;
			rows.set(last, row.toString());
		}

		final List<String> shownRows = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			// an empty row is drawn as a space to keep its height
			final String shown = rows.get(i).isEmpty() ? " " : rows.get(i); //$NON-NLS-1$
			// the first row wraps in the line it continues, as it will once inserted
			final String context = i == 0 ? continued : ""; //$NON-NLS-1$
			int start = 0;
			for (final int wrap : wrapOffsets == null ? new int[0] : wrapOffsets.apply(context + shown)) {
				final int offset = wrap - context.length();
				if (offset > start && offset < shown.length()) {
					shownRows.add(shown.substring(start, offset));
					start = offset;
				}
			}
			shownRows.add(shown.substring(start));
		}

		// with the rest of the line moved, the first row is drawn at the line end
		final int contentOffset = moved > 0 ? lineEnd : anchor;
		if (contentOffset == document.getLength()) {
			return List.of(new MiningSpec(Kind.END_OF_DOCUMENT, contentOffset, 0, firstRow, shownRows, moved, movedStart));
		}
		final List<MiningSpec> specs = new ArrayList<>();
		if (!firstRow.isEmpty()) {
			specs.add(new MiningSpec(Kind.CONTENT, contentOffset, 1, firstRow, List.of()));
		}
		if (!shownRows.isEmpty()) {
			int next = line + 1;
			while (next < document.getNumberOfLines() && !lineVisible.test(next)) {
				next++;
			}
			final int nextOffset = next < document.getNumberOfLines() ? document.getLineOffset(next) : document.getLength();
			specs.add(nextOffset < document.getLength()
					? new MiningSpec(Kind.HEADER, nextOffset, 1, "", shownRows, moved, movedStart) //$NON-NLS-1$
					: new MiningSpec(Kind.END_OF_DOCUMENT, nextOffset, 0, "", shownRows, moved, movedStart)); //$NON-NLS-1$
		}
		return specs;
	}

	/**
	 * @return the document range of the rest of the caret line that the minings
	 *         show moved behind their last row, {@code null} when none is moved
	 */
	public static @Nullable IRegion movedText(final IDocument document, final GhostText ghost, final List<MiningSpec> specs) throws BadLocationException {
		if (specs.stream().noneMatch(spec -> spec.moved() > 0)) {
			return null;
		}
		final IRegion line = document.getLineInformationOfOffset(ghost.anchor());
		return new Region(ghost.anchor(), line.getOffset() + line.getLength() - ghost.anchor());
	}

	/** A ghost line as a row starting at the visual {@code column}. */
	private static String row(final String line, final int column, final int tabWidth) {
		final String expanded = expandTabs(line, column, tabWidth);
		return sanitize(expanded.length() > MAX_ROW_LENGTH ? expanded.substring(0, MAX_ROW_LENGTH) + ELLIPSIS : expanded);
	}

	/** @return the text with its tabs replaced by spaces up to the next tab stop, the text starting at the visual {@code column} */
	public static String expandTabs(final String text, final int column, final int tabWidth) {
		final StringBuilder expanded = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c == '\t') {
				expanded.repeat(' ', tabWidth - (column + expanded.length()) % tabWidth);
			} else {
				expanded.append(c);
			}
		}
		return expanded.toString();
	}

	/** @return the visual column at the end of the text, its tabs expanded */
	public static int visualColumn(final String text, final int tabWidth) {
		return expandTabs(text, 0, tabWidth).length();
	}

	/**
	 * @param moved
	 *            the moved rest of the caret line
	 * @param column
	 *            the visual column where it starts in the row
	 * @return for each character it shows in the row, its tabs expanded and cut
	 *         after {@value #MAX_ROW_LENGTH} characters, the index of the
	 *         character of {@code moved} it shows; -1 for the ellipsis ending a
	 *         cut one
	 */
	public static int[] movedRowSources(final String moved, final int column, final int tabWidth) {
		final int[] sources = new int[MAX_ROW_LENGTH + 1];
		int length = 0;
		for (int i = 0; i < moved.length(); i++) {
			final int width = moved.charAt(i) == '\t' ? tabWidth - (column + length) % tabWidth : 1;
			for (int k = 0; k < width; k++) {
				if (length == MAX_ROW_LENGTH) {
					sources[length] = -1;
					return sources;
				}
				sources[length++] = i;
			}
		}
		return Arrays.copyOf(sources, length);
	}

	/**
	 * @return the text with its control characters shown as their control
	 *         pictures and its bidi controls, which would reorder what is
	 *         drawn, as replacement characters
	 */
	public static String sanitize(final String text) {
		final StringBuilder sanitized = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c < 0x20) {
				sanitized.append((char) (0x2400 + c));
			} else if (c == 0x7f) {
				sanitized.append('\u2421');
			} else if (Character.isISOControl(c) || c == '\u061c' || c == '\u200e' || c == '\u200f' || c >= '\u202a' && c <= '\u202e'
					|| c >= '\u2066' && c <= '\u2069') {
				sanitized.append('\ufffd');
			} else {
				sanitized.append(c);
			}
		}
		return sanitized.toString();
	}
}
