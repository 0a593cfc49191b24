package org.eclipse.lsp4e;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.IDocument;
import org.eclipse.lsp4j.services.LanguageServer;

/**
 * The language servers of the documents open in editors. Servers are defined
 * for content types through the {@code org.eclipse.lsp4e.languageServer}
 * extension point; a server starts with the first document it serves and stops
 * with the last.
 */
public final class LanguageServers {

	private static final String EXTENSION_POINT = LanguageServerPlugin.PLUGIN_ID + ".languageServer"; //$NON-NLS-1$

	/** The servers of each connected document, and how many editors show it. */
	private static final Map<IDocument, List<LanguageServerWrapper>> DOCUMENTS = new ConcurrentHashMap<>();
	private static final Map<IDocument, Integer> EDITORS = new ConcurrentHashMap<>();
	/** The running servers, by server id. */
	private static final Map<String, LanguageServerWrapper> RUNNING = new ConcurrentHashMap<>();
	private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

	private LanguageServers() {
	}

	/** @return the servers of the document */
	public static LanguageServerDocumentExecutor forDocument(IDocument document) {
		return new LanguageServerDocumentExecutor(document, null);
	}

	/**
	 * Connects a document that an editor opened to the servers of its content
	 * type, starting them where needed.
	 */
	public static synchronized void connect(IDocument document) {
		if (EDITORS.merge(document, 1, Integer::sum) > 1) {
			return;
		}
		ITextFileBuffer buffer = FileBuffers.getTextFileBufferManager().getTextFileBuffer(document);
		URI uri = LSPEclipseUtils.toUri(document);
		IContentType contentType;
		try {
			contentType = buffer == null ? null : buffer.getContentType();
		} catch (CoreException e) {
			LanguageServerPlugin.logError(e);
			return;
		}
		if (uri == null || contentType == null) {
			return;
		}
		List<LanguageServerWrapper> servers = new ArrayList<>();
		IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT);
		for (IConfigurationElement mapping : elements) {
			IContentType mapped = Platform.getContentTypeManager().getContentType(mapping.getAttribute("contentType")); //$NON-NLS-1$
			if (!"contentTypeMapping".equals(mapping.getName()) || mapped == null || !contentType.isKindOf(mapped)) { //$NON-NLS-1$
				continue;
			}
			String id = mapping.getAttribute("id"); //$NON-NLS-1$
			for (IConfigurationElement server : elements) {
				if ("server".equals(server.getName()) && server.getAttribute("id").equals(id)) { //$NON-NLS-1$ //$NON-NLS-2$
					LanguageServerWrapper wrapper = RUNNING.computeIfAbsent(id, key -> new LanguageServerWrapper(server));
					wrapper.connect(document, uri, contentType.getId());
					servers.add(wrapper);
				}
			}
		}
		DOCUMENTS.put(document, servers);
		fireChanged();
	}

	/** Disconnects a document when its last editor closes; servers left without a document stop. */
	public static synchronized void disconnect(IDocument document) {
		if (EDITORS.merge(document, -1, Integer::sum) > 0) {
			return;
		}
		EDITORS.remove(document);
		List<LanguageServerWrapper> servers = DOCUMENTS.remove(document);
		if (servers != null) {
			for (LanguageServerWrapper wrapper : servers) {
				if (wrapper.disconnect(document)) {
					RUNNING.values().remove(wrapper);
				}
			}
		}
		fireChanged();
	}

	static synchronized void shutdownAll() {
		RUNNING.values().forEach(LanguageServerWrapper::shutdown);
		RUNNING.clear();
		DOCUMENTS.clear();
		EDITORS.clear();
	}

	/** @return whether a server of an open document has the capability of the method */
	public static boolean anyDocumentHas(String method) {
		return DOCUMENTS.values().stream().flatMap(List::stream).anyMatch(wrapper -> wrapper.hasCapability(method));
	}

	/** Adds a listener told of documents connected or disconnected, and of servers' capabilities changing. */
	public static void addListener(Runnable listener) {
		LISTENERS.add(listener);
	}

	static void fireChanged() {
		LISTENERS.forEach(Runnable::run);
	}

	/** Sends requests to the servers of one document. */
	public static final class LanguageServerDocumentExecutor {

		private final IDocument document;
		private final @Nullable String method;

		LanguageServerDocumentExecutor(IDocument document, @Nullable String method) {
			this.document = document;
			this.method = method;
		}

		/** @return the servers that have the capability of {@code method}, statically or registered */
		public LanguageServerDocumentExecutor withCapability(String method) {
			return new LanguageServerDocumentExecutor(document, method);
		}

		/** @return whether an initialized server of the document matches */
		public boolean anyMatching() {
			return DOCUMENTS.getOrDefault(document, List.of()).stream()
					.anyMatch(wrapper -> wrapper.isInitialized() && (method == null || wrapper.hasCapability(method)));
		}

		/**
		 * Sends a request to every server of the document that matches, each after
		 * the notifications sent to it before.
		 *
		 * @param request
		 *            makes the request; cancelling what it returns must cancel the
		 *            request
		 * @return the answer of each server of the document, {@code null} where the
		 *         server does not match; cancelling one cancels its request
		 */
		public <T> Map<LanguageServerWrapper, CompletableFuture<@Nullable T>> computeAll(Function<LanguageServer, CompletableFuture<T>> request) {
			Map<LanguageServerWrapper, CompletableFuture<@Nullable T>> answers = new LinkedHashMap<>();
			for (LanguageServerWrapper wrapper : DOCUMENTS.getOrDefault(document, List.of())) {
				answers.put(wrapper, wrapper.execute(method, request));
			}
			return answers;
		}
	}
}
