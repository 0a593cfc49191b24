/*
 * Shows the inlay hints of the document's servers as line content minings inside the text. The
 * request covers the whole document, from offset 0 to its length. toMining places each returned
 * hint at its line and character, with its label as the mining's text.
 */
package org.eclipse.lsp4e.operations.inlayhint;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.codemining.ICodeMining;
import org.eclipse.jface.text.codemining.LineContentCodeMining;
import org.eclipse.lsp4e.LSPEclipseUtils;
import org.eclipse.lsp4e.internal.CachedCodeMiningProvider;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintLabelPart;
import org.eclipse.lsp4j.InlayHintParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentIdentifier;

/** Shows the servers' inlay hints ({@code textDocument/inlayHint}) in the text. */
public class InlayHintProvider extends CachedCodeMiningProvider<InlayHint> {

	public InlayHintProvider() {
		super("textDocument/inlayHint", document -> server -> { //$NON-NLS-1$
			URI uri = LSPEclipseUtils.toUri(document);
			try {
				// If a position cannot be converted, the returned future fails instead of the
				// lambda throwing. Otherwise a document without a URI gets an empty list.
				Range all = new Range(LSPEclipseUtils.toPosition(0, document), LSPEclipseUtils.toPosition(document.getLength(), document));
				return uri == null ? CompletableFuture.completedFuture(List.of())
						: server.getTextDocumentService().inlayHint(new InlayHintParams(new TextDocumentIdentifier(uri.toString()), all));
			} catch (BadLocationException e) {
				return CompletableFuture.failedFuture(e);
			}
		});
	}

	@Override
	protected @Nullable ICodeMining toMining(InlayHint hint, IDocument document) throws BadLocationException {
		// The offset is the line offset plus the character: a hint at character 4 of a line
		// starting at offset 40 sits at 44.
		int offset = document.getLineOffset(hint.getPosition().getLine()) + hint.getPosition().getCharacter();
		// A label made of parts shows the parts' values joined with nothing between them.
		String label = hint.getLabel().map(text -> text, parts -> parts.stream().map(InlayHintLabelPart::getValue).collect(Collectors.joining()));
		// The mining covers the character after the hint, or nothing at the document end where no
		// character is left. The empty anonymous body makes the abstract class instantiable.
		LineContentCodeMining mining = new LineContentCodeMining(new Position(offset, offset < document.getLength() ? 1 : 0), this) {
			// the label is the whole mining
		};
		mining.setLabel(label);
		return mining;
	}
}
