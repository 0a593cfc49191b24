package org.eclipse.lsp4e.tests.mock;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensOptions;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionOptions;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;

/**
 * A language server run in the test's process, one per server start: it answers
 * {@code initialize} with the capabilities its {@link MockLanguageServerFactory} gave it, and its
 * services answer what the test set on them.
 */
public final class MockLanguageServer implements LanguageServer, LanguageClientAware {

	private final ServerCapabilities capabilities;
	private final MockTextDocumentService textDocumentService = new MockTextDocumentService();
	private final MockWorkspaceService workspaceService = new MockWorkspaceService();
	private volatile LanguageClient remoteProxy;

	MockLanguageServer(ServerCapabilities capabilities) {
		this.capabilities = capabilities;
	}

	/**
	 * Full text document sync, completion (without resolve) and code lenses: nothing about inline
	 * completion or inlay hints, which the tests add. A new instance on each call.
	 */
	public static ServerCapabilities defaultServerCapabilities() {
		ServerCapabilities capabilities = new ServerCapabilities();
		capabilities.setTextDocumentSync(TextDocumentSyncKind.Full);
		CompletionOptions completion = new CompletionOptions();
		completion.setResolveProvider(false);
		capabilities.setCompletionProvider(completion);
		capabilities.setCodeLensProvider(new CodeLensOptions(false));
		return capabilities;
	}

	@Override
	public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
		return CompletableFuture.completedFuture(new InitializeResult(this.capabilities));
	}

	@Override
	public CompletableFuture<Object> shutdown() {
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public void exit() {
		// The connection provider closes the streams; nothing to do here.
	}

	@Override
	public MockTextDocumentService getTextDocumentService() {
		return this.textDocumentService;
	}

	@Override
	public MockWorkspaceService getWorkspaceService() {
		return this.workspaceService;
	}

	@Override
	public void connect(LanguageClient client) {
		this.remoteProxy = client;
	}

	/** The client this server is connected to, to send it requests and notifications. */
	public LanguageClient getRemoteProxy() {
		return this.remoteProxy;
	}

	/** Sets what {@code textDocument/codeLens} requests are answered with, for every document. */
	public void setCodeLens(List<CodeLens> codeLens) {
		this.textDocumentService.codeLens = List.copyOf(codeLens);
	}

	/** Sets what {@code textDocument/completion} requests are answered with, for every position. */
	public void setCompletionList(CompletionList completionList) {
		this.textDocumentService.completionList = completionList;
	}
}
