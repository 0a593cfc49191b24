package org.eclipse.lsp4e.tests.mock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintParams;
import org.eclipse.lsp4j.InlineCompletionItem;
import org.eclipse.lsp4j.InlineCompletionList;
import org.eclipse.lsp4j.InlineCompletionParams;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.TextDocumentService;

/**
 * The text document service of a {@link MockLanguageServer}: records the inline completion and
 * inlay hint requests it receives, and answers them, and code lens and completion requests, with
 * what the test set.
 */
public final class MockTextDocumentService implements TextDocumentService {

	/** Every inline completion request received, added on arrival, held and cancelled ones too. */
	public final ConcurrentLinkedQueue<InlineCompletionParams> inlineCompletionRequests = new ConcurrentLinkedQueue<>();

	/** Every {@code textDocument/didChange} received. */
	public final ConcurrentLinkedQueue<DidChangeTextDocumentParams> changes = new ConcurrentLinkedQueue<>();

	/** The number of {@code textDocument/inlayHint} requests received. */
	public final AtomicInteger inlayHintRequests = new AtomicInteger();

	private volatile Function<InlineCompletionParams, Either<List<InlineCompletionItem>, InlineCompletionList>> inlineCompletionResponder = params -> Either
			.forLeft(List.of());
	private volatile CompletableFuture<Void> inlineCompletionHold = CompletableFuture.completedFuture(null);
	private volatile List<InlayHint> inlayHints = List.of();

	/** Set through {@link MockLanguageServer#setCodeLens(List)}. */
	volatile List<CodeLens> codeLens = List.of();

	/** Set through {@link MockLanguageServer#setCompletionList(CompletionList)}. */
	volatile CompletionList completionList = new CompletionList(false, new ArrayList<>());

	MockTextDocumentService() {
	}

	/**
	 * Sets how inline completion requests are answered; by default with an empty list. A
	 * {@link org.eclipse.lsp4j.jsonrpc.ResponseErrorException} thrown by the responder makes the
	 * request fail with its error.
	 */
	public void setInlineCompletionResponder(
			Function<InlineCompletionParams, Either<List<InlineCompletionItem>, InlineCompletionList>> responder) {
		this.inlineCompletionResponder = responder;
	}

	/**
	 * Holds the answers to inline completion requests, the ones that come from now on, until
	 * {@code hold} completes. A later call replaces the hold for the requests that come after it.
	 */
	public void holdInlineCompletionsUntil(CompletableFuture<Void> hold) {
		this.inlineCompletionHold = hold;
	}

	/** Sets what inlay hint requests are answered with, for every range. */
	public void setInlayHints(List<InlayHint> inlayHints) {
		this.inlayHints = List.copyOf(inlayHints);
	}

	@Override
	public CompletableFuture<Either<List<InlineCompletionItem>, InlineCompletionList>> inlineCompletion(
			InlineCompletionParams params) {
		this.inlineCompletionRequests.add(params);
		// The responder runs inside the future, so that what it throws fails the request with
		// its error. A cancellation of the request cancels this future, not the hold.
		return this.inlineCompletionHold.thenApply(released -> this.inlineCompletionResponder.apply(params));
	}

	@Override
	public CompletableFuture<List<InlayHint>> inlayHint(InlayHintParams params) {
		this.inlayHintRequests.incrementAndGet();
		return CompletableFuture.completedFuture(this.inlayHints);
	}

	@Override
	public CompletableFuture<List<? extends CodeLens>> codeLens(CodeLensParams params) {
		return CompletableFuture.completedFuture(this.codeLens);
	}

	@Override
	public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(CompletionParams params) {
		return CompletableFuture.completedFuture(Either.forRight(this.completionList));
	}

	@Override
	public void didOpen(DidOpenTextDocumentParams params) {
		// nothing to do
	}

	@Override
	public void didChange(DidChangeTextDocumentParams params) {
		changes.add(params);
	}

	@Override
	public void didClose(DidCloseTextDocumentParams params) {
		// nothing to do
	}

	@Override
	public void didSave(DidSaveTextDocumentParams params) {
		// nothing to do
	}
}
