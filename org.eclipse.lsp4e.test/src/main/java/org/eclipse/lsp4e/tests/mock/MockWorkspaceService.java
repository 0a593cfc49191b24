package org.eclipse.lsp4e.tests.mock;

import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * The workspace service of a {@link MockLanguageServer}: remembers the first command it is asked
 * to execute.
 */
public final class MockWorkspaceService implements WorkspaceService {

	private final CompletableFuture<ExecuteCommandParams> executedCommand = new CompletableFuture<>();

	MockWorkspaceService() {
	}

	/** Completes with the first {@code workspace/executeCommand} request received. */
	public CompletableFuture<ExecuteCommandParams> getExecutedCommand() {
		return this.executedCommand;
	}

	@Override
	public CompletableFuture<Object> executeCommand(ExecuteCommandParams params) {
		this.executedCommand.complete(params);
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public void didChangeConfiguration(DidChangeConfigurationParams params) {
		// nothing to do
	}

	@Override
	public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
		// nothing to do
	}
}
