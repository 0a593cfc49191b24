/*
 * Builds the client capabilities that the servers are told of when they are initialized: one
 * object for the text document part and one for the workspace part. Each call returns newly built
 * objects. Any feature left unset is not announced.
 */
package org.eclipse.lsp4e.internal;

import org.eclipse.lsp4j.CodeLensCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.ExecuteCommandCapabilities;
import org.eclipse.lsp4j.InlayHintCapabilities;
import org.eclipse.lsp4j.InlayHintWorkspaceCapabilities;
import org.eclipse.lsp4j.InlineCompletionCapabilities;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;

/** What the client announces to the servers in {@code initialize}. */
public final class SupportedFeatures {

	/**
	 * Only static factories, so no instance is ever made.
	 */
	private SupportedFeatures() {
	}

	public static TextDocumentClientCapabilities getTextDocumentClientCapabilities() {
		TextDocumentClientCapabilities capabilities = new TextDocumentClientCapabilities();
		capabilities.setSynchronization(new SynchronizationCapabilities());
		// The true flags turn on dynamic registration for inline completion and snippet support
		// for completion items.
		capabilities.setInlineCompletion(new InlineCompletionCapabilities(true));
		capabilities.setCompletion(new CompletionCapabilities(new CompletionItemCapabilities(true)));
		capabilities.setInlayHint(new InlayHintCapabilities());
		capabilities.setCodeLens(new CodeLensCapabilities());
		return capabilities;
	}

	public static WorkspaceClientCapabilities getWorkspaceClientCapabilities() {
		WorkspaceClientCapabilities capabilities = new WorkspaceClientCapabilities();
		capabilities.setExecuteCommand(new ExecuteCommandCapabilities());
		// True tells servers that the client supports their requests to refresh inlay hints.
		capabilities.setInlayHint(new InlayHintWorkspaceCapabilities(true));
		return capabilities;
	}
}
