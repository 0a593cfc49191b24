package org.eclipse.lsp4e.internal;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.codemining.AbstractCodeMiningProvider;
import org.eclipse.jface.text.codemining.ICodeMining;
import org.eclipse.jface.text.source.ISourceViewerExtension5;
import org.eclipse.lsp4e.LanguageServers;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionController;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Code minings from what the servers of a document answer to one request. The
 * answers are reused until the document changes or a server asks for a
 * refresh; the minings where inline completion ghost text is drawn are left
 * out while it is shown.
 *
 * @param <T>
 *            what a server answers with
 */
public abstract class CachedCodeMiningProvider<T> extends AbstractCodeMiningProvider {

	/** Counts the refreshes the servers asked for. */
	private static final AtomicInteger REFRESHES = new AtomicInteger();

	private record Answers<T>(long stamp, int refresh, CompletableFuture<List<T>> answers) {
	}

	private final Map<IDocument, Answers<T>> cache = new WeakHashMap<>();
	private final String method;
	private final Function<IDocument, Function<LanguageServer, CompletableFuture<List<T>>>> request;

	/**
	 * @param method
	 *            the method of the request, whose capability a server must have
	 * @param request
	 *            makes the request about a document to a server
	 */
	protected CachedCodeMiningProvider(String method, Function<IDocument, Function<LanguageServer, CompletableFuture<List<T>>>> request) {
		this.method = method;
		this.request = request;
	}

	@Override
	public CompletableFuture<List<? extends ICodeMining>> provideCodeMinings(ITextViewer viewer, IProgressMonitor monitor) {
		IDocument document = viewer.getDocument();
		if (document == null) {
			return CompletableFuture.completedFuture(List.of());
		}
		return answers(document).thenApply(all -> {
			InlineCompletionController controller = InlineCompletionController.get(viewer);
			return all.stream().map(answer -> {
				try {
					ICodeMining mining = toMining(answer, document);
					return mining != null && controller != null && controller.coversMining(mining) ? null : mining;
				} catch (BadLocationException e) {
					return null;
				}
			}).filter(Objects::nonNull).toList();
		});
	}

	private synchronized CompletableFuture<List<T>> answers(IDocument document) {
		long stamp = ((IDocumentExtension4) document).getModificationStamp();
		Answers<T> cached = cache.get(document);
		if (cached != null && cached.stamp() == stamp && cached.refresh() == REFRESHES.get()) {
			return cached.answers();
		}
		List<CompletableFuture<@Nullable List<T>>> answers = List.copyOf(LanguageServers.forDocument(document).withCapability(method)
				.computeAll(request.apply(document)).values());
		if (answers.isEmpty()) {
			// the document is not connected to its servers yet
			return CompletableFuture.completedFuture(List.of());
		}
		CompletableFuture<List<T>> all = CompletableFuture.allOf(answers.toArray(CompletableFuture[]::new))
				.handle((done, error) -> answers.stream().filter(answer -> !answer.isCompletedExceptionally()).map(CompletableFuture::join)
						.filter(Objects::nonNull).flatMap(List::stream).toList());
		cache.put(document, new Answers<>(stamp, REFRESHES.get(), all));
		return all;
	}

	/** @return the mining showing one answer of a server, {@code null} for none */
	protected abstract @Nullable ICodeMining toMining(T answer, IDocument document) throws BadLocationException;

	/** Drops all answers, and asks the open editors for their code minings again. */
	public static void refresh() {
		REFRESHES.incrementAndGet();
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
				for (IWorkbenchPage page : window.getPages()) {
					for (IEditorReference reference : page.getEditorReferences()) {
						IWorkbenchPart part = reference.getPart(false);
						if (part != null && part.getAdapter(ITextViewer.class) instanceof ISourceViewerExtension5 viewer) {
							viewer.updateCodeMinings();
						}
					}
				}
			}
		});
	}
}
