/*
 * Wraps one server completion item as a proposal. getSelectedCompletionInfo works out the replaced
 * range and the text in protocol line/character terms. apply turns that range back into offsets of
 * the target document and replaces it, and getSelection then puts the caret after the inserted
 * text.
 */
package org.eclipse.lsp4e.operations.completion;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SelectedCompletionInfo;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * A completion item of a server: applying it replaces the range of its
 * {@code textEdit} with its text, or inserts its text at the offset it was
 * asked for.
 */
public class LSCompletionProposal implements ICompletionProposal {

	private final CompletionItem item;
	private final IDocument document;
	private final int offset;
	/**
	 * Starts at the request offset and moves to just after the inserted text once apply succeeds.
	 */
	private int caret;

	public LSCompletionProposal(CompletionItem item, IDocument document, int offset) {
		this.item = item;
		this.document = document;
		this.offset = offset;
		this.caret = offset;
	}

	/** @return the range that the item replaces and its text, as the protocol sends it for an inline completion request */
	public SelectedCompletionInfo getSelectedCompletionInfo() {
		// A plain text edit gives its range, while an insert-or-replace edit gives its replace
		// range, so applying it overwrites the text it covers.
		if (item.getTextEdit() != null) {
			return item.getTextEdit().map(edit -> new SelectedCompletionInfo(edit.getRange(), edit.getNewText()),
					edit -> new SelectedCompletionInfo(edit.getReplace(), edit.getNewText()));
		}
		// Without an edit, the text goes into an empty range at the request offset. For example,
		// offset 25 on a line starting at 20 becomes character 5 of that line. The text is the
		// insert text, or the label when there is none.
		try {
			int line = document.getLineOfOffset(offset);
			org.eclipse.lsp4j.Position position = new org.eclipse.lsp4j.Position(line, offset - document.getLineOffset(line));
			return new SelectedCompletionInfo(new Range(position, position), item.getInsertText() == null ? item.getLabel() : item.getInsertText());
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void apply(IDocument target) {
		SelectedCompletionInfo edit = getSelectedCompletionInfo();
		try {
			// Line start plus character turns each end back into an offset, measured in the target
			// document.
			int start = target.getLineOffset(edit.getRange().getStart().getLine()) + edit.getRange().getStart().getCharacter();
			int end = target.getLineOffset(edit.getRange().getEnd().getLine()) + edit.getRange().getEnd().getCharacter();
			target.replace(start, end - start, edit.getText());
			// For a range starting at offset 20 and the text "foo", the caret ends at 23.
			caret = start + edit.getText().length();
		} catch (BadLocationException e) {
			// On a bad location the failure is logged and the caret keeps its last value.
			LanguageServerPlugin.logError(e);
		}
	}

	@Override
	public Point getSelection(IDocument target) {
		// Length 0 means a plain caret with no selection.
		return new Point(caret, 0);
	}

	@Override
	public @Nullable String getAdditionalProposalInfo() {
		return item.getDetail();
	}

	@Override
	public String getDisplayString() {
		return item.getLabel();
	}

	@Override
	public @Nullable Image getImage() {
		return null;
	}

	@Override
	public @Nullable IContextInformation getContextInformation() {
		return null;
	}
}
