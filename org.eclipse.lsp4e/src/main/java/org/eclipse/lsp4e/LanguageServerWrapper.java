/*
 * Runs one language server and keeps it in step with the documents connected to it. The
 * constructor queues start() on a single daemon thread, and every later step goes onto that same
 * thread: didOpen, didChange and didClose notifications, requests made through execute, and
 * shutdown. Because start() is queued first and blocks until initialize answers, each later task
 * runs after initialization has finished, and each request reaches the server after the
 * notifications queued before it. Capabilities come from the initialize answer plus what the
 * server registers later through Client, and hasCapability reads them from any thread.
 */
package org.eclipse.lsp4e;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.lsp4e.internal.CachedCodeMiningProvider;
import org.eclipse.lsp4e.internal.SupportedFeatures;
import org.eclipse.lsp4e.server.StreamConnectionProvider;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.RegistrationParams;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.TextDocumentSyncOptions;
import org.eclipse.lsp4j.UnregistrationParams;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;

/**
 * One running language server: started and initialized on a thread of its own,
 * which then sends the documents' notifications and the requests in the order
 * they were made.
 */
public final class LanguageServerWrapper {

	/**
	 * The extension element that names the StreamConnectionProvider class and gives the id used in
	 * the thread name.
	 */
	private final IConfigurationElement definition;
	private final ExecutorService dispatcher;
	private final CompletableFuture<LanguageServer> initialized = new CompletableFuture<>();
	/**
	 * Volatile because start() and shutdown() write it on the dispatcher thread while
	 * hasCapability reads it from callers' threads.
	 */
	private volatile @Nullable ServerCapabilities capabilities;
	/** The dynamically registered capabilities: registration id to method. */
	private final Map<String, String> registrations = new ConcurrentHashMap<>();
	/**
	 * Each connected document and the listener that queues its didChange notifications; when it
	 * becomes empty, disconnect stops the server.
	 */
	private final Map<IDocument, IDocumentListener> documents = new ConcurrentHashMap<>();
	private @Nullable StreamConnectionProvider connection;

	LanguageServerWrapper(IConfigurationElement definition) {
		this.definition = definition;
		// The thread is a daemon, so a server that never answers does not keep the JVM alive.
		this.dispatcher = Executors.newSingleThreadExecutor(runnable -> {
			Thread thread = new Thread(runnable, "Language server " + definition.getAttribute("id")); //$NON-NLS-1$ //$NON-NLS-2$
			thread.setDaemon(true);
			return thread;
		});
		dispatcher.execute(this::start);
	}

	private void start() {
		try {
			StreamConnectionProvider provider = (StreamConnectionProvider) definition.createExecutableExtension("class"); //$NON-NLS-1$
			connection = provider;
			provider.start();
			Launcher<LanguageServer> launcher = LSPLauncher.createClientLauncher(new Client(), provider.getInputStream(), provider.getOutputStream());
			launcher.startListening();
			LanguageServer server = launcher.getRemoteProxy();
			InitializeParams params = new InitializeParams();
			// The protocol takes the client's process id as an int, so the long pid is narrowed.
			params.setProcessId((int) ProcessHandle.current().pid());
			params.setWorkspaceFolders(List.of());
			params.setRootUri(ResourcesPlugin.getWorkspace().getRoot().getLocationURI().toString());
			params.setCapabilities(new ClientCapabilities(SupportedFeatures.getWorkspaceClientCapabilities(),
					SupportedFeatures.getTextDocumentClientCapabilities(), null));
			// Blocks the dispatcher until the server answers, so no notification or request queued
			// meanwhile can overtake initialize. The capabilities are stored before the future
			// completes, so whoever sees the server also sees them.
			capabilities = server.initialize(params).get().getCapabilities();
			server.initialized(new InitializedParams());
			initialized.complete(server);
			LanguageServers.fireChanged();
		} catch (Exception e) {
			initialized.completeExceptionally(e);
			LanguageServerPlugin.logError(e);
		}
	}

	boolean isInitialized() {
		// True only after initialize has succeeded; false while starting and after a failure.
		return initialized.isDone() && !initialized.isCompletedExceptionally();
	}

	/** @return whether the server has the capability of the method, statically or registered */
	public boolean hasCapability(String method) {
		ServerCapabilities current = capabilities;
		if (current == null) {
			return false;
		}
		// Any dynamic registration for the method counts, whatever its id.
		if (registrations.containsValue(method)) {
			return true;
		}
		// inlineCompletion and inlayHint are either a Boolean or an options object; completion and
		// codeLens are options objects, so their mere presence is mapped to Either.forLeft(true).
		Either<?, ?> provider = switch (method) {
		case "textDocument/inlineCompletion" -> current.getInlineCompletionProvider(); //$NON-NLS-1$
		case "textDocument/inlayHint" -> current.getInlayHintProvider(); //$NON-NLS-1$
		case "textDocument/completion" -> current.getCompletionProvider() == null ? null : Either.forLeft(true); //$NON-NLS-1$
		case "textDocument/codeLens" -> current.getCodeLensProvider() == null ? null : Either.forLeft(true); //$NON-NLS-1$
		default -> null;
		};
		// An options object (right) means supported; a Boolean (left) must be true.
		return provider != null && (provider.isRight() || Boolean.TRUE.equals(provider.getLeft()));
	}

	/**
	 * Sends a request once the notifications queued before are sent, if the
	 * server has the capability of {@code method} (any server without one).
	 *
	 * @return the answer, {@code null} if the server lacks the capability;
	 *         cancelling it cancels the request
	 */
	public <T> CompletableFuture<@Nullable T> execute(@Nullable String method, Function<LanguageServer, CompletableFuture<T>> request) {
		CompletableFuture<@Nullable T> result = new CompletableFuture<>();
		dispatcher.execute(() -> {
			LanguageServer server = initialized.getNow(null);
			// A request with a null method skips the capability check and goes to any initialized
			// server.
			if (server == null || (method != null && !hasCapability(method))) {
				result.complete(null);
			} else if (!result.isDone()) {
				CompletableFuture<T> sent = request.apply(server);
				// Cancelling result cancels sent; when result completes from sent's own answer,
				// sent is already done and the cancel has no effect.
				result.whenComplete((answer, error) -> sent.cancel(true));
				sent.whenComplete((answer, error) -> {
					if (error != null) {
						result.completeExceptionally(error);
					} else {
						result.complete(answer);
					}
				});
			}
		});
		return result;
	}

	void connect(IDocument document, URI uri, String languageId) {
		AtomicInteger version = new AtomicInteger();
		// The text is read now, on the caller's thread, so didOpen carries the content as it is at
		// connect time; later edits arrive as didChange queued behind it.
		String text = document.get();
		dispatcher.execute(() -> {
			LanguageServer server = initialized.getNow(null);
			if (server != null) {
				// didOpen uses version 0, so the first edit sends version 1.
				server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri.toString(), languageId, 0, text)));
			}
		});
		IDocumentListener listener = new IDocumentListener() {
			private @Nullable Range range;

			@Override
			public void documentAboutToBeChanged(DocumentEvent event) {
				try {
					range = new Range(LSPEclipseUtils.toPosition(event.getOffset(), document),
							LSPEclipseUtils.toPosition(event.getOffset() + event.getLength(), document));
				} catch (BadLocationException e) {
					range = null;
				}
			}

			@Override
			public void documentChanged(DocumentEvent event) {
				Range changed = range;
				// A pure deletion has null text, sent as the empty string.
				String newText = event.getText() == null ? "" : event.getText(); //$NON-NLS-1$
				String all = document.get();
				// Versions are numbered on the thread that edits the document, so they follow the
				// order of the edits.
				int newVersion = version.incrementAndGet();
				dispatcher.execute(() -> didChange(uri, newVersion, changed, newText, all));
			}
		};
		document.addDocumentListener(listener);
		documents.put(document, listener);
	}

	private void didChange(URI uri, int version, @Nullable Range range, String text, String all) {
		LanguageServer server = initialized.getNow(null);
		ServerCapabilities current = capabilities;
		if (server == null || current == null || current.getTextDocumentSync() == null) {
			return;
		}
		Either<TextDocumentSyncKind, TextDocumentSyncOptions> sync = current.getTextDocumentSync();
		// With options, the kind is their change field; if that field is null, no branch below
		// matches and nothing is sent.
		TextDocumentSyncKind kind = sync.isLeft() ? sync.getLeft() : sync.getRight().getChange();
		TextDocumentContentChangeEvent change;
		// Incremental sync falls back to the whole text when the range could not be computed; any
		// other kind sends nothing.
		if (kind == TextDocumentSyncKind.Incremental && range != null) {
			change = new TextDocumentContentChangeEvent(range, text);
		} else if (kind == TextDocumentSyncKind.Full || kind == TextDocumentSyncKind.Incremental) {
			change = new TextDocumentContentChangeEvent(all);
		} else {
			return;
		}
		server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(uri.toString(), version), List.of(change)));
	}

	/** @return whether the server has no document left, and stops */
	boolean disconnect(IDocument document) {
		IDocumentListener listener = documents.remove(document);
		if (listener != null) {
			document.removeDocumentListener(listener);
			// The URI is resolved now, while the document still has its file buffer, rather than
			// on the dispatcher.
			URI uri = LSPEclipseUtils.toUri(document);
			dispatcher.execute(() -> {
				LanguageServer server = initialized.getNow(null);
				if (server != null && uri != null) {
					server.getTextDocumentService().didClose(new DidCloseTextDocumentParams(new TextDocumentIdentifier(uri.toString())));
				}
			});
		}
		// This is also true when the document was never connected but no other document is left.
		if (documents.isEmpty()) {
			shutdown();
			return true;
		}
		return false;
	}

	void shutdown() {
		// Listeners go first, so no further didChange is queued behind the shutdown task.
		documents.forEach((document, listener) -> document.removeDocumentListener(listener));
		documents.clear();
		dispatcher.execute(() -> {
			LanguageServer server = initialized.getNow(null);
			try {
				if (server != null) {
					// Waits at most five seconds for the shutdown answer before sending exit; any
					// failure or timeout still leads to stopping the connection.
					server.shutdown().get(5, TimeUnit.SECONDS);
					server.exit();
				}
			} catch (Exception e) {
				// the server is gone all the same
			} finally {
				// Clearing the capabilities makes hasCapability false from now on.
				capabilities = null;
				StreamConnectionProvider provider = connection;
				if (provider != null) {
					provider.stop();
				}
			}
		});
		// Tasks already queued, including the one above, still run; the executor rejects anything
		// queued after this.
		dispatcher.shutdown();
	}

	/** What the server may ask of the client. */
	private final class Client implements LanguageClient {

		@Override
		public CompletableFuture<Void> registerCapability(RegistrationParams params) {
			// Keyed by registration id, so unregisterCapability can remove one registration;
			// listeners are told so they can ask hasCapability again.
			params.getRegistrations().forEach(registration -> registrations.put(registration.getId(), registration.getMethod()));
			LanguageServers.fireChanged();
			return CompletableFuture.completedFuture(null);
		}

		@Override
		public CompletableFuture<Void> unregisterCapability(UnregistrationParams params) {
			params.getUnregisterations().forEach(unregistration -> registrations.remove(unregistration.getId()));
			LanguageServers.fireChanged();
			return CompletableFuture.completedFuture(null);
		}

		@Override
		public CompletableFuture<Void> refreshInlayHints() {
			// The server's inlay hints may have changed, so cached code mining answers are dropped
			// and editors asked again.
			CachedCodeMiningProvider.refresh();
			return CompletableFuture.completedFuture(null);
		}

		@Override
		public void telemetryEvent(Object object) {
		}

		@Override
		public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
		}

		@Override
		public void showMessage(MessageParams messageParams) {
		}

		@Override
		public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
			// Answering null chooses none of the offered actions.
			return CompletableFuture.completedFuture(null);
		}

		@Override
		public void logMessage(MessageParams message) {
		}
	}
}
