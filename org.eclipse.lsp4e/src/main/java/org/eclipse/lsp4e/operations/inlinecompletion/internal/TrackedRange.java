package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The range that a candidate replaces, followed through the document's changes.
 */
public record TrackedRange(int start, int end) {

	/**
	 * @return the range after {@code deleted} characters at {@code offset} were
	 *         replaced with {@code inserted} ones, {@code null} when the change
	 *         deleted across its start
	 */
	public @Nullable TrackedRange apply(int offset, int deleted, int inserted) {
		if (offset < start) {
			if (offset + deleted > start) {
				return null;
			}
			return new TrackedRange(start - deleted + inserted, end - deleted + inserted);
		}
		if (offset > end) {
			return this;
		}
		return new TrackedRange(start, end - Math.min(deleted, end - offset) + inserted);
	}
}
