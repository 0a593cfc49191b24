/*
 * Answers content assist by sending a completion request at the caret to each server of the
 * document that has the completion capability. It waits for each answer in turn and turns every
 * item into a proposal bound to the document and offset. Only completion proposals are produced;
 * context information, auto activation characters, error message and validator are all null.
 */
package org.eclipse.lsp4e.operations.completion;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.lsp4e.LSPEclipseUtils;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.LanguageServers;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Content assist from the servers of the document ({@code textDocument/completion}).
 */
public class LSContentAssistProcessor implements IContentAssistProcessor {

	/** How long content assist waits for the servers, in ms. */
	private static final long TIMEOUT = 3000;

	@Override
	public ICompletionProposal @Nullable [] computeCompletionProposals(ITextViewer viewer, int offset) {
		IDocument document = viewer.getDocument();
		URI uri = document == null ? null : LSPEclipseUtils.toUri(document);
		if (document == null || uri == null) {
			// Without a document or a URI there is nothing to ask for, so an empty array is
			// returned rather than null.
			return new ICompletionProposal[0];
		}
		List<ICompletionProposal> proposals = new ArrayList<>();
		try {
			// The params are built once and shared by all servers, with the offset converted to a
			// line/character position.
			CompletionParams params = new CompletionParams(new TextDocumentIdentifier(uri.toString()), LSPEclipseUtils.toPosition(offset, document));
			for (CompletableFuture<@Nullable Either<List<CompletionItem>, CompletionList>> answer : LanguageServers.forDocument(document)
					.withCapability("textDocument/completion") //$NON-NLS-1$
					.computeAll(server -> server.getTextDocumentService().completion(params)).values()) {
				// Each answer gets its own limit of TIMEOUT ms, and the answers are awaited one
				// after another. An error or timeout leaves the loop, and the proposals gathered
				// so far are still returned.
				Either<List<CompletionItem>, CompletionList> items = answer.get(TIMEOUT, TimeUnit.MILLISECONDS);
				// A null answer adds nothing. Both a plain item list and a completion list's items
				// are taken, with null entries dropped.
				if (items != null) {
					(items.isLeft() ? items.getLeft() : items.getRight().getItems()).stream().filter(Objects::nonNull)
							.forEach(item -> proposals.add(new LSCompletionProposal(item, document, offset)));
				}
			}
		} catch (BadLocationException | RuntimeException | java.util.concurrent.ExecutionException | java.util.concurrent.TimeoutException e) {
			LanguageServerPlugin.logError(e);
		} catch (InterruptedException e) {
			// Sets the interrupt flag again so callers can see it; the proposals gathered so far
			// are returned.
			Thread.currentThread().interrupt();
		}
		return proposals.toArray(ICompletionProposal[]::new);
	}

	@Override
	public IContextInformation @Nullable [] computeContextInformation(ITextViewer viewer, int offset) {
		// No context information is offered.
		return null;
	}

	@Override
	public char @Nullable [] getCompletionProposalAutoActivationCharacters() {
		return null;
	}

	@Override
	public char @Nullable [] getContextInformationAutoActivationCharacters() {
		return null;
	}

	@Override
	public @Nullable String getErrorMessage() {
		return null;
	}

	@Override
	public @Nullable IContextInformationValidator getContextInformationValidator() {
		return null;
	}
}
