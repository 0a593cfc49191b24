/*
 * A stand-in language server for trying the plug-in by hand: no real language server offering
 * inline completions can be had here. It keeps the documents' text and answers from it.
 */
package org.eclipse.lsp4e.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionOptions;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InlineCompletionItem;
import org.eclipse.lsp4j.InlineCompletionList;
import org.eclipse.lsp4j.InlineCompletionParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SelectedCompletionInfo;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * Offers as inline completions the rest of the earlier lines that start as the caret's line does
 * (with the proposal selected in the content assist popup applied), followed by the lines after them
 * up to an empty line, and as completions the document's words that start with the word before the caret.
 */
public final class StubLanguageServer implements LanguageServer {

	private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{Nd}_]+"); //$NON-NLS-1$
	private static final Pattern WORD_AT_END = Pattern.compile("[\\p{L}\\p{Nd}_]*\\z"); //$NON-NLS-1$

	private final Documents documents = new Documents();
	private final WorkspaceService workspace = new WorkspaceService() {
		@Override
		public void didChangeConfiguration(DidChangeConfigurationParams params) {
			// nothing to do
		}

		@Override
		public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
			// nothing to do
		}
	};

	@Override
	public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
		ServerCapabilities capabilities = new ServerCapabilities();
		capabilities.setTextDocumentSync(TextDocumentSyncKind.Full);
		capabilities.setCompletionProvider(new CompletionOptions());
		capabilities.setInlineCompletionProvider(true);
		return CompletableFuture.completedFuture(new InitializeResult(capabilities));
	}

	@Override
	public CompletableFuture<Object> shutdown() {
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public void exit() {
		// the connection provider closes the streams
	}

	@Override
	public TextDocumentService getTextDocumentService() {
		return this.documents;
	}

	@Override
	public WorkspaceService getWorkspaceService() {
		return this.workspace;
	}

	/** The documents' text, fully synchronized, and the answers computed from it on each request. */
	static final class Documents implements TextDocumentService {

		private final Map<String, String> texts = new ConcurrentHashMap<>();

		@Override
		public void didOpen(DidOpenTextDocumentParams params) {
			this.texts.put(params.getTextDocument().getUri(), params.getTextDocument().getText());
		}

		@Override
		public void didChange(DidChangeTextDocumentParams params) {
			var changes = params.getContentChanges();
			if (!changes.isEmpty()) {
				this.texts.put(params.getTextDocument().getUri(), changes.get(changes.size() - 1).getText());
			}
		}

		@Override
		public void didClose(DidCloseTextDocumentParams params) {
			this.texts.remove(params.getTextDocument().getUri());
		}

		@Override
		public void didSave(DidSaveTextDocumentParams params) {
			// nothing to do
		}

		@Override
		public CompletableFuture<Either<List<InlineCompletionItem>, InlineCompletionList>> inlineCompletion(
				InlineCompletionParams params) {
			List<String> lines = lines(params.getTextDocument().getUri());
			int line = params.getPosition().getLine();
			// as if the proposal selected in the content assist popup were applied over its range
			SelectedCompletionInfo selected = params.getContext() == null ? null : params.getContext().getSelectedCompletionInfo();
			String applied = selected == null ? "" : selected.getText(); //$NON-NLS-1$
			Position start = selected == null ? params.getPosition() : selected.getRange().getStart();
			String prefix = line < lines.size() ? (before(lines.get(line), start) + applied).stripLeading() : ""; //$NON-NLS-1$
			Set<String> rests = new LinkedHashSet<>();
			for (int i = line - 1; i >= 0 && !prefix.isEmpty(); i--) {
				String earlier = lines.get(i).stripLeading();
				if (earlier.length() > prefix.length() && earlier.startsWith(prefix)) {
					// with the lines after it, up to an empty line or the caret's line
					StringBuilder rest = new StringBuilder(earlier.substring(prefix.length()));
					for (int next = i + 1; next < line && !lines.get(next).isEmpty(); next++) {
						rest.append('\n').append(lines.get(next));
					}
					rests.add(rest.toString());
				}
			}
			List<InlineCompletionItem> items = new ArrayList<>();
			for (String rest : rests) {
				InlineCompletionItem item = new InlineCompletionItem(Either.forLeft(applied + rest));
				item.setRange(selected == null ? null : selected.getRange());
				items.add(item);
			}
			return CompletableFuture.completedFuture(Either.forLeft(items));
		}

		@Override
		public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(CompletionParams params) {
			String uri = params.getTextDocument().getUri();
			List<String> lines = lines(uri);
			Position position = params.getPosition();
			List<CompletionItem> items = new ArrayList<>();
			if (position.getLine() < lines.size()) {
				String before = before(lines.get(position.getLine()), position);
				Matcher end = WORD_AT_END.matcher(before);
				String prefix = end.find() ? end.group() : ""; //$NON-NLS-1$
				Range range = new Range(new Position(position.getLine(), before.length() - prefix.length()),
						new Position(position.getLine(), before.length()));
				Set<String> words = new LinkedHashSet<>();
				for (Matcher word = WORD.matcher(this.texts.getOrDefault(uri, "")); word.find();) { //$NON-NLS-1$
					if (word.group().length() > prefix.length() && word.group().startsWith(prefix)) {
						words.add(word.group());
					}
				}
				for (String word : words) {
					CompletionItem item = new CompletionItem(word);
					item.setTextEdit(Either.forLeft(new TextEdit(range, word)));
					items.add(item);
				}
			}
			return CompletableFuture.completedFuture(Either.forLeft(items));
		}

		private List<String> lines(String uri) {
			return List.of(this.texts.getOrDefault(uri, "").split("\r\n|\r|\n", -1)); //$NON-NLS-1$ //$NON-NLS-2$
		}

		private static String before(String line, Position position) {
			return line.substring(0, Math.max(0, Math.min(position.getCharacter(), line.length())));
		}
	}
}
