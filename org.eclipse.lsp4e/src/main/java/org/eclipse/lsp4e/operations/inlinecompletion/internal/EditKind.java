package org.eclipse.lsp4e.operations.inlinecompletion.internal;

/**
 * What a document change was, seen from the caret before it.
 */
public enum EditKind {
	/** Text inserted at the caret, nothing deleted. */
	TYPE_AT_CARET,
	/** Text deleted right before the caret, nothing inserted. */
	BACKSPACE_AT_CARET,
	/** Text deleted right after the caret, nothing inserted. */
	DELETE_AT_CARET,
	/** Any other change. */
	OTHER;

	/**
	 * @param caret
	 *            the caret before the change
	 * @return the kind of the change replacing {@code deleted} characters at
	 *         {@code offset} with {@code inserted}
	 */
	public static EditKind classify(final int caret, final int offset, final int deleted, final String inserted) {
		if (deleted == 0 && !inserted.isEmpty() && offset == caret) {
			return TYPE_AT_CARET;
		}
		if (deleted > 0 && inserted.isEmpty()) {
			if (offset + deleted == caret) {
				return BACKSPACE_AT_CARET;
			}
			if (offset == caret) {
				return DELETE_AT_CARET;
			}
		}
		return OTHER;
	}

	/** @return whether the change sends an automatic request: only typing does */
	public boolean triggersAutomatically() {
		return this == TYPE_AT_CARET;
	}
}
