package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * Decides what of a candidate is shown as ghost text at the caret.
 */
public final class GhostTextComputer {

	/** Longer inserted texts are not compared by {@link #isNearMatch(String, String)}. */
	private static final int MAX_NEAR_MATCH_LENGTH = 1000;

	/** One edit is allowed per this many inserted characters. */
	private static final int CHARACTERS_PER_EDIT = 5;

	private GhostTextComputer() {
	}

	/**
	 * @param range
	 *            the range the candidate replaces, as it is now in the document
	 * @return the ghost text of {@code candidate} at {@code caret}, {@code null}
	 *         when it is not shown there
	 */
	public static @Nullable GhostText compute(final IDocument document, final int caret, final TrackedRange range, final InlineCompletionCandidate candidate) {
		if (caret < range.start() || caret > range.end() || range.end() > document.getLength()) {
			return null;
		}
		final String typed;
		final String after;
		try {
			typed = document.get(range.start(), caret - range.start());
			after = document.get(caret, range.end() - caret);
		} catch (final BadLocationException e) {
			return null;
		}
		// what is typed in the range must begin the suggestion and its filter text
		if (!candidate.text().startsWith(typed) || !candidate.filterText().startsWith(typed)) {
			return null;
		}
		String ghost = candidate.text().substring(typed.length());
		int anchor = caret;
		// the text after the caret in the range stays in place: the rest of the
		// suggestion must end with it ("print(|)") or start with it (an indent)
		if (ghost.endsWith(after)) {
			ghost = ghost.substring(0, ghost.length() - after.length());
		} else if (ghost.startsWith(after)) {
			ghost = ghost.substring(after.length());
			anchor += after.length();
		} else {
			return null;
		}
		if (ghost.isEmpty() || Character.isLowSurrogate(ghost.charAt(0)) || Character.isHighSurrogate(ghost.charAt(ghost.length() - 1))) {
			// nothing left, or a surrogate pair would be split
			return null;
		}
		return new GhostText(anchor, ghost, range.start(), range.end(), candidate);
	}

	/**
	 * @return whether {@code inserted} differs from the start of
	 *         {@code suggestion}, or {@code suggestion} from the start of
	 *         {@code inserted}, by at least one and at most one edit per five
	 *         inserted characters (case sensitive)
	 */
	public static boolean isNearMatch(final String inserted, final String suggestion) {
		final int n = inserted.length();
		final int allowed = n / CHARACTERS_PER_EDIT;
		if (allowed == 0 || n > MAX_NEAR_MATCH_LENGTH || suggestion.isEmpty()) {
			return false;
		}
		// longer prefixes of the suggestion are more than allowed edits away
		final String s = suggestion.substring(0, Math.min(suggestion.length(), n + allowed));
		final int m = s.length();
		// Levenshtein distance row by row; the best of the last column covers
		// an inserted text going on beyond the suggestion, the best of the last
		// row a suggestion going on beyond the inserted text
		int[] previous = new int[m + 1];
		int[] current = new int[m + 1];
		for (int j = 0; j <= m; j++) {
			previous[j] = j;
		}
		int best = m;
		for (int i = 1; i <= n; i++) {
			current[0] = i;
			for (int j = 1; j <= m; j++) {
				final int substitution = previous[j - 1] + (inserted.charAt(i - 1) == s.charAt(j - 1) ? 0 : 1);
				current[j] = Math.min(substitution, Math.min(previous[j], current[j - 1]) + 1);
			}
			best = Math.min(best, current[m]);
			final int[] swap = previous;
			previous = current;
			current = swap;
		}
		for (final int distance : previous) {
			best = Math.min(best, distance);
		}
		return best > 0 && best <= allowed;
	}

	/**
	 * @return whether {@code candidate} replaces the same range as the completion
	 *         selected in the content assist popup, which replaces
	 *         {@code start..end} with {@code text}, and begins with its text
	 */
	public static boolean extendsSelectedCompletion(final InlineCompletionCandidate candidate, final int start, final int end, final String text) {
		return candidate.start() == start && candidate.end() == end && candidate.text().startsWith(text);
	}
}
