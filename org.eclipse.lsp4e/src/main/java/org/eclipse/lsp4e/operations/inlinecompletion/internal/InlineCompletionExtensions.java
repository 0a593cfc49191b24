package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEnablement;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEvent;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEventListener;

/**
 * The contributions to the {@code org.eclipse.lsp4e.inlineCompletion}
 * extension point: event listeners, enablements and word detectors by content
 * type.
 */
public final class InlineCompletionExtensions {

	private static final String EXTENSION_POINT = LanguageServerPlugin.PLUGIN_ID + ".inlineCompletion"; //$NON-NLS-1$

	/**
	 * What counts as a word for a content type without a contributed detector:
	 * letters, digits and underscores.
	 */
	public static final IWordDetector DEFAULT_WORD_DETECTOR = new IWordDetector() {
		@Override
		public boolean isWordStart(char c) {
			return isWordPart(c);
		}

		@Override
		public boolean isWordPart(char c) {
			return Character.isLetterOrDigit(c) || c == '_';
		}
	};

	private static final InlineCompletionExtensions INSTANCE = new InlineCompletionExtensions();

	private final List<InlineCompletionEventListener> listeners = new ArrayList<>();
	private final List<InlineCompletionEnablement> enablements = new ArrayList<>();
	private final Map<String, IWordDetector> wordDetectors = new HashMap<>();

	public static InlineCompletionExtensions getInstance() {
		return INSTANCE;
	}

	private InlineCompletionExtensions() {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			try {
				Object object = element.createExecutableExtension("class"); //$NON-NLS-1$
				switch (element.getName()) {
				case "eventListener" -> listeners.add((InlineCompletionEventListener) object); //$NON-NLS-1$
				case "enablement" -> enablements.add((InlineCompletionEnablement) object); //$NON-NLS-1$
				case "wordDetector" -> wordDetectors.put(element.getAttribute("contentType"), (IWordDetector) object); //$NON-NLS-1$ //$NON-NLS-2$
				default -> {
				}
				}
			} catch (CoreException | ClassCastException e) {
				log(e);
			}
		}
	}

	/**
	 * Tells every listener of the event, in the order they were contributed.
	 *
	 * @return a future that completes once every listener handled the event; a
	 *         failing listener is logged and does not stop the others
	 */
	public CompletableFuture<Void> fireEvent(InlineCompletionEvent event) {
		for (InlineCompletionEventListener listener : listeners) {
			try {
				listener.handle(event);
			} catch (RuntimeException e) {
				log(e);
			}
		}
		return CompletableFuture.completedFuture(null);
	}

	/**
	 * @return false if any contributed enablement says so
	 */
	public boolean isEnabled() {
		return enablements.stream().allMatch(InlineCompletionEnablement::isEnabled);
	}

	/**
	 * @return the word detector contributed for the content type of the
	 *         document's file (or a base type of it), else
	 *         {@link #DEFAULT_WORD_DETECTOR}
	 */
	public IWordDetector getWordDetector(IDocument document) {
		ITextFileBuffer buffer = FileBuffers.getTextFileBufferManager().getTextFileBuffer(document);
		if (buffer != null) {
			try {
				for (IContentType type = buffer.getContentType(); type != null; type = type.getBaseType()) {
					IWordDetector detector = wordDetectors.get(type.getId());
					if (detector != null) {
						return detector;
					}
				}
			} catch (CoreException e) {
				log(e);
			}
		}
		return DEFAULT_WORD_DETECTOR;
	}

	private static void log(Throwable e) {
		LanguageServerPlugin.logError(e);
	}
}
