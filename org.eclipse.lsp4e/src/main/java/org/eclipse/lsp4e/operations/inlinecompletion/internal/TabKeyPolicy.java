package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import org.eclipse.swt.SWT;

/**
 * Decides whether the Tab key accepts the ghost text or does what it always
 * does.
 */
public final class TabKeyPolicy {

	private TabKeyPolicy() {
	}

	/**
	 * @param character
	 *            the character of the key
	 * @param stateMask
	 *            the key's SWT state mask
	 * @param ghostShown
	 *            whether a ghost text is shown
	 * @param lineBeforeCaret
	 *            the text of the line before the caret
	 * @param ghostText
	 *            the ghost text shown
	 * @param tabInsertion
	 *            what the Tab would insert, see {@link #tabInsertion(String, int, boolean)}
	 * @return whether the key accepts the ghost text: a Tab without modifiers
	 *         while a ghost is shown, unless the caret is in the indentation and
	 *         the ghost starts with what the Tab inserts, where the Tab indents
	 */
	public static boolean tabAccepts(final char character, final int stateMask, final boolean ghostShown, final String lineBeforeCaret, final String ghostText,
			final String tabInsertion) {
		if (character != '\t' || (stateMask & SWT.MODIFIER_MASK) != 0 || !ghostShown) {
			return false;
		}
		final boolean inIndentation = lineBeforeCaret.isBlank();
		return !(inIndentation && !tabInsertion.isEmpty() && ghostText.startsWith(tabInsertion));
	}

	/**
	 * @return what a Tab inserts after {@code lineBeforeCaret}: a tab, or with
	 *         spaces for tabs, the spaces up to the next tab stop
	 */
	public static String tabInsertion(final String lineBeforeCaret, final int tabWidth, final boolean spacesForTabs) {
		if (!spacesForTabs) {
			return "\t"; //$NON-NLS-1$
		}
		final int width = Math.max(1, tabWidth);
		int column = 0;
		for (int i = 0; i < lineBeforeCaret.length(); i++) {
			column = lineBeforeCaret.charAt(i) == '\t' ? column + width - column % width : column + 1;
		}
		return " ".repeat(width - column % width); //$NON-NLS-1$
	}
}
