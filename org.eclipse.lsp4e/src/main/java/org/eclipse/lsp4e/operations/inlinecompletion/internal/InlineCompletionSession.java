package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.IDocument;
import org.eclipse.lsp4j.InlineCompletionTriggerKind;

/**
 * The candidates of one request, their ranges followed through the document's
 * changes, and the one that is shown. Cycling goes through the candidates
 * visible at the caret.
 */
public final class InlineCompletionSession {

	private final InlineCompletionTriggerKind triggerKind;
	private final boolean boundToSelectedCompletion;
	private final List<InlineCompletionCandidate> candidates = new ArrayList<>();
	/** The range of each candidate, in the order of {@link #candidates}. */
	private final List<TrackedRange> ranges = new ArrayList<>();
	private int index;

	/**
	 * @param boundToSelectedCompletion
	 *            whether the request carried the completion selected in the
	 *            content assist popup
	 */
	public InlineCompletionSession(final InlineCompletionTriggerKind triggerKind, final boolean boundToSelectedCompletion) {
		this.triggerKind = triggerKind;
		this.boundToSelectedCompletion = boundToSelectedCompletion;
	}

	public InlineCompletionTriggerKind getTriggerKind() {
		return triggerKind;
	}

	public boolean isBoundToSelectedCompletion() {
		return boundToSelectedCompletion;
	}

	/** Adds the candidates not held yet, see {@link CandidateNormalizer#addDistinct(List, List)}. */
	public void addCandidates(final List<InlineCompletionCandidate> more) {
		CandidateNormalizer.addDistinct(candidates, more);
		for (int i = ranges.size(); i < candidates.size(); i++) {
			ranges.add(new TrackedRange(candidates.get(i).start(), candidates.get(i).end()));
		}
	}

	/**
	 * Lets the candidate be shown whatever its filter text, once a part of it was
	 * accepted.
	 *
	 * @return the candidate as it is now held
	 */
	public InlineCompletionCandidate partAccepted(final InlineCompletionCandidate candidate) {
		final int i = candidates.indexOf(candidate);
		if (i < 0 || candidate.filterText().equals(candidate.text())) {
			return candidate;
		}
		final InlineCompletionCandidate unfiltered = new InlineCompletionCandidate(candidate.server(), candidate.start(), candidate.end(), candidate.text(),
				candidate.snippet(), candidate.text(), candidate.command());
		candidates.set(i, unfiltered);
		return unfiltered;
	}

	public int size() {
		return candidates.size();
	}

	/**
	 * @return the ghost text of the current candidate; when it is not visible at
	 *         the caret, the first visible one becomes the current one
	 */
	public @Nullable GhostText current(final IDocument document, final int caret) {
		final GhostText ghost = ghost(document, caret, index);
		if (ghost != null) {
			return ghost;
		}
		for (int i = 0; i < candidates.size(); i++) {
			final GhostText other = ghost(document, caret, i);
			if (other != null) {
				index = i;
				return other;
			}
		}
		return null;
	}

	/**
	 * Makes the next, or previous, visible candidate the current one, wrapping
	 * around.
	 *
	 * @return its ghost text, {@code null} when none is visible
	 */
	public @Nullable GhostText cycle(final IDocument document, final int caret, final boolean forward) {
		if (current(document, caret) == null) {
			return null;
		}
		final List<Integer> visible = visible(document, caret);
		final int next = (visible.indexOf(index) + (forward ? 1 : -1) + visible.size()) % visible.size();
		index = visible.get(next);
		return ghost(document, caret, index);
	}

	/**
	 * @return the 1-based position of the current candidate among the visible
	 *         ones and their number, {@code {0, 0}} when none is visible
	 */
	public int[] position(final IDocument document, final int caret) {
		if (current(document, caret) == null) {
			return new int[] { 0, 0 };
		}
		final List<Integer> visible = visible(document, caret);
		return new int[] { visible.indexOf(index) + 1, visible.size() };
	}

	/**
	 * Follows the ranges through {@code deleted} characters at {@code offset}
	 * replaced with {@code inserted} ones. A change starting before a range
	 * alters the text its candidate was computed for: the candidate is dropped.
	 */
	public void documentChanged(final int offset, final int deleted, final int inserted) {
		for (int i = candidates.size() - 1; i >= 0; i--) {
			final TrackedRange range = offset < ranges.get(i).start() ? null : ranges.get(i).apply(offset, deleted, inserted);
			if (range != null) {
				ranges.set(i, range);
			} else {
				candidates.remove(i);
				ranges.remove(i);
				if (i < index) {
					index--;
				}
			}
		}
		if (index >= candidates.size()) {
			index = 0;
		}
	}

	private @Nullable GhostText ghost(final IDocument document, final int caret, final int i) {
		return i < candidates.size() ? GhostTextComputer.compute(document, caret, ranges.get(i), candidates.get(i)) : null;
	}

	private List<Integer> visible(final IDocument document, final int caret) {
		final List<Integer> visible = new ArrayList<>();
		for (int i = 0; i < candidates.size(); i++) {
			if (ghost(document, caret, i) != null) {
				visible.add(i);
			}
		}
		return visible;
	}
}
