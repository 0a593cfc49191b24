/*
 * Shows each code lens returned by the document's servers as a line header mining above the lens's
 * start line, labelled with its command's title. The super constructor takes the request as a
 * function from a document to a function from a server to the future list, and toMining turns each
 * lens into a mining.
 */
package org.eclipse.lsp4e.operations.codelens;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.codemining.ICodeMining;
import org.eclipse.jface.text.codemining.LineHeaderCodeMining;
import org.eclipse.lsp4e.LSPEclipseUtils;
import org.eclipse.lsp4e.internal.CachedCodeMiningProvider;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;

/** Shows the servers' code lenses ({@code textDocument/codeLens}) above their lines. */
public class CodeLensProvider extends CachedCodeMiningProvider<CodeLens> {

	@SuppressWarnings("unchecked")
	public CodeLensProvider() {
		// A document without a URI yields an empty list and sends no request. The detour through
		// CompletableFuture<?> lets the server's future be cast to the list type the super
		// constructor expects; the cast is unchecked, hence the suppression.
		super("textDocument/codeLens", document -> server -> { //$NON-NLS-1$
			URI uri = LSPEclipseUtils.toUri(document);
			return uri == null ? CompletableFuture.completedFuture(List.of())
					: (CompletableFuture<List<CodeLens>>) (CompletableFuture<?>) server.getTextDocumentService()
							.codeLens(new CodeLensParams(new TextDocumentIdentifier(uri.toString())));
		});
	}

	@Override
	protected @Nullable ICodeMining toMining(CodeLens lens, IDocument document) throws BadLocationException {
		// The empty anonymous body makes the abstract mining class instantiable.
		LineHeaderCodeMining mining = new LineHeaderCodeMining(lens.getRange().getStart().getLine(), document, this) {
			// the label is the whole mining
		};
		// A lens without a command gets an empty label.
		mining.setLabel(lens.getCommand() == null ? "" : lens.getCommand().getTitle()); //$NON-NLS-1$
		return mining;
	}
}
