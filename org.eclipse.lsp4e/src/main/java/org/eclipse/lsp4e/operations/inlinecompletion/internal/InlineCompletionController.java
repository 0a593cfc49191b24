package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.codemining.ICodeMining;
import org.eclipse.jface.text.codemining.LineHeaderCodeMining;
import org.eclipse.lsp4e.LSPEclipseUtils;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.LanguageServerWrapper;
import org.eclipse.lsp4e.LanguageServers;
import org.eclipse.lsp4e.internal.PreferenceInitializer;
import org.eclipse.lsp4e.operations.inlinecompletion.CurrentCompletionInfo;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEvent;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEventKind;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.InlineCompletionContext;
import org.eclipse.lsp4j.InlineCompletionItem;
import org.eclipse.lsp4j.InlineCompletionList;
import org.eclipse.lsp4j.InlineCompletionParams;
import org.eclipse.lsp4j.InlineCompletionTriggerKind;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CaretEvent;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditorPreferenceConstants;

/**
 * Asks the servers of the viewer's document for inline completions, shows the
 * current one as ghost text at the caret, and accepts or dismisses it. There is
 * one for the viewer of each open editor.
 */
public final class InlineCompletionController {

	private static final Map<ITextViewer, InlineCompletionController> CONTROLLERS = new ConcurrentHashMap<>();

	private final ITextViewer viewer;
	private final StyledText widget;
	private final IPreferenceStore store = LanguageServerPlugin.getDefault().getPreferenceStore();
	private @Nullable IDocument document;

	private @Nullable InlineCompletionSession session;
	private @Nullable UUID uuid;
	private @Nullable GhostText shown;
	private final Set<InlineCompletionCandidate> viewed = new HashSet<>();
	private long requestTime;
	private long viewTime;
	private boolean elapsedReported;
	private boolean alternativesRequested;
	private boolean popupShown;
	private boolean painted;
	private List<TextStyle> movedTextStyles = List.of();
	private boolean noSuggestionsShown;
	/** Whether the pending request was triggered by the user, who is told when it finds nothing. */
	private boolean explicitRequest;
	private static volatile CurrentCompletionInfo currentInfo = CurrentCompletionInfo.NONE;

	private @Nullable Request pending;
	/** Whether a server failed on the pending request. */
	private boolean requestFailed;
	private long staleRequestTimeout = 5000;
	private final Runnable automaticRequest = this::automaticRequest;
	private final Set<LanguageServerWrapper> loggedFailures = new HashSet<>();

	private boolean focused = true;
	/** Set while a key goes through the widget, so that its edits may ask automatically. */
	private boolean keyTyping;
	/** Set while the controller edits the document itself. */
	private boolean editing;
	/** The caret before the current document change. */
	private int caretBefore;
	/** Where the last document change put the caret; a caret event there is no move of the user's. */
	private int expectedCaret = -1;

	/** One request to the servers of the document. */
	private record Request(List<CompletableFuture<?>> answers, long start, long stamp, int offset) {
		void cancel() {
			answers.forEach(answer -> answer.cancel(true));
		}
	}

	private final IDocumentListener documentListener = new IDocumentListener() {
		@Override
		public void documentAboutToBeChanged(DocumentEvent event) {
			if (widget.getDisplay().getThread() == Thread.currentThread()) {
				caretBefore = caret();
			}
		}

		@Override
		public void documentChanged(DocumentEvent event) {
			if (widget.getDisplay().getThread() != Thread.currentThread()) {
				widget.getDisplay().asyncExec(() -> {
					if (!widget.isDisposed()) {
						cancel();
						hide();
					}
				});
				return;
			}
			InlineCompletionController.this.documentChanged(event.getOffset(), event.getLength(), event.getText() == null ? "" : event.getText()); //$NON-NLS-1$
		}
	};

	private final ITextInputListener inputListener = new ITextInputListener() {
		@Override
		public void inputDocumentAboutToBeChanged(@Nullable IDocument oldInput, @Nullable IDocument newInput) {
			cancel();
			hide();
			if (oldInput != null) {
				oldInput.removeDocumentListener(documentListener);
			}
		}

		@Override
		public void inputDocumentChanged(@Nullable IDocument oldInput, @Nullable IDocument newInput) {
			document = newInput;
			if (newInput != null) {
				newInput.addDocumentListener(documentListener);
			}
		}
	};

	private final VerifyKeyListener keyListener = this::verifyKey;
	private final Listener keyDownListener = event -> keyTyping = false;
	private final Listener focusListener = this::focusChanged;
	private final CaretListener caretListener = this::caretMoved;

	private InlineCompletionController(ITextViewer viewer) {
		this.viewer = viewer;
		this.widget = viewer.getTextWidget();
		this.document = viewer.getDocument();
	}

	/** @return the controller of the viewer, {@code null} once its editor is closed */
	public static @Nullable InlineCompletionController get(ITextViewer viewer) {
		return CONTROLLERS.get(viewer);
	}

	/** Installs a controller on the viewer of an editor, until its widget is disposed. */
	public static void install(ITextViewer viewer) {
		InlineCompletionController controller = new InlineCompletionController(viewer);
		if (CONTROLLERS.putIfAbsent(viewer, controller) != null) {
			return;
		}
		IDocument document = controller.document;
		if (document != null) {
			document.addDocumentListener(controller.documentListener);
		}
		viewer.addTextInputListener(controller.inputListener);
		((ITextViewerExtension) viewer).prependVerifyKeyListener(controller.keyListener);
		StyledText widget = controller.widget;
		widget.addListener(SWT.KeyDown, controller.keyDownListener);
		widget.addListener(SWT.FocusIn, controller.focusListener);
		widget.addListener(SWT.FocusOut, controller.focusListener);
		widget.addCaretListener(controller.caretListener);
		widget.addDisposeListener(event -> controller.dispose());
	}

	private void dispose() {
		cancel();
		if (shown != null) {
			fire(InlineCompletionEventKind.DISABLED, null, elapsedOnce());
		}
		hide();
		IDocument current = document;
		if (current != null) {
			current.removeDocumentListener(documentListener);
		}
		CONTROLLERS.remove(viewer);
	}

	// ---- requests ----

	/** Asks the servers for suggestions at the caret. */
	public void trigger() {
		request(InlineCompletionTriggerKind.Invoked, false);
		explicitRequest = pending != null;
	}

	private void automaticRequest() {
		Request current = pending;
		if (widget.isDisposed() || (current != null && System.currentTimeMillis() - current.start() < staleRequestTimeout)) {
			return;
		}
		request(InlineCompletionTriggerKind.Automatic, false);
	}

	/** Sets after how many ms a pending request no longer holds back automatic ones. */
	public void setStaleRequestTimeout(long millis) {
		this.staleRequestTimeout = millis;
	}

	private void request(InlineCompletionTriggerKind kind, boolean additional) {
		IDocument current = document;
		URI uri = current == null ? null : LSPEclipseUtils.toUri(current);
		LanguageServers.LanguageServerDocumentExecutor servers = current == null ? null
				: LanguageServers.forDocument(current).withCapability(InlineCompletionStatus.METHOD);
		if (current == null || uri == null || servers == null || !servers.anyMatching() || !viewer.isEditable()
				|| viewer.getSelectedRange().y != 0 || !InlineCompletionExtensions.getInstance().isEnabled()) {
			return;
		}
		cancel();
		int offset = caret();
		InlineCompletionParams params;
		try {
			params = new InlineCompletionParams(new TextDocumentIdentifier(uri.toString()), LSPEclipseUtils.toPosition(offset, current),
					new InlineCompletionContext(kind));
		} catch (BadLocationException e) {
			LanguageServerPlugin.logError(e);
			return;
		}
		if (!additional) {
			hide();
			session = new InlineCompletionSession(kind, false);
			uuid = UUID.randomUUID();
			viewed.clear();
			alternativesRequested = false;
			requestTime = System.currentTimeMillis();
		}
		fire(additional ? InlineCompletionEventKind.FETCH_ADDITIONAL : InlineCompletionEventKind.FETCH_FIRST, null, null);
		InlineCompletionStatus.getInstance().setState(InlineCompletionStatus.State.FETCHING);
		Map<LanguageServerWrapper, CompletableFuture<@Nullable Either<List<InlineCompletionItem>, InlineCompletionList>>> answers = servers
				.computeAll(server -> server.getTextDocumentService().inlineCompletion(params));
		Request request = new Request(List.copyOf(answers.values()), System.currentTimeMillis(),
				((IDocumentExtension4) current).getModificationStamp(), offset);
		pending = request;
		requestFailed = false;
		explicitRequest = false;
		answers.forEach((server, answer) -> answer.whenComplete((result, error) -> widget.getDisplay().asyncExec(() -> answered(request, server, result, error))));
	}

	private void answered(Request request, LanguageServerWrapper server, @Nullable Either<List<InlineCompletionItem>, InlineCompletionList> result,
			@Nullable Throwable error) {
		if (request != pending || widget.isDisposed()) {
			return;
		}
		Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
		if (cause != null && !(cause instanceof CancellationException) && !(cause instanceof ResponseErrorException responseError
				&& responseError.getResponseError().getCode() == ResponseErrorCode.ContentModified.getValue())) {
			requestFailed = true;
			if (loggedFailures.add(server)) {
				LanguageServerPlugin.logError(cause);
			}
		}
		InlineCompletionSession current = session;
		IDocument doc = document;
		if (result != null && current != null && doc != null && ((IDocumentExtension4) doc).getModificationStamp() == request.stamp()) {
			current.addCandidates(CandidateNormalizer.normalize(result, doc, request.offset(), server, UnaryOperator.identity()));
			refresh();
		}
		if (request.answers().stream().allMatch(CompletableFuture::isDone)) {
			pending = null;
			InlineCompletionStatus.getInstance().requestEnded(requestFailed);
			if (explicitRequest && current != null && current.size() == 0) {
				showPopup("No suggestions"); //$NON-NLS-1$
				noSuggestionsShown = true;
			}
		}
	}

	/** Cancels the pending request and the scheduled automatic one. */
	private void cancel() {
		if (!widget.isDisposed()) {
			widget.getDisplay().timerExec(-1, automaticRequest);
		}
		Request request = pending;
		if (request != null) {
			pending = null;
			request.cancel();
			InlineCompletionStatus.getInstance().requestEnded(false);
		}
	}

	// ---- showing ----

	/** Shows the current candidate at the caret, or nothing if none is visible there. */
	private void refresh() {
		refresh(caret());
	}

	private void refresh(int caret) {
		InlineCompletionSession current = session;
		IDocument doc = document;
		GhostText ghost = current == null || doc == null ? null : current.current(doc, caret);
		if (ghost == null) {
			shown = null;
			currentInfo = CurrentCompletionInfo.NONE;
		} else {
			show(ghost);
		}
	}

	private void show(GhostText ghost) {
		shown = ghost;
		currentInfo = new CurrentCompletionInfo(true, uuid, ghost.candidate().text());
		if (viewed.add(ghost.candidate())) {
			viewTime = System.currentTimeMillis();
			elapsedReported = false;
			fire(InlineCompletionEventKind.VIEW, null, viewTime - requestTime);
		}
	}

	/** Hides what is shown and ends the session. */
	private void hide() {
		if (shown != null) {
			currentInfo = CurrentCompletionInfo.NONE;
		}
		shown = null;
		session = null;
		hidePopup();
	}

	private void hidePopup() {
		if (popupShown) {
			popupShown = false;
			noSuggestionsShown = false;
			InlineCompletionPopup.hide();
		}
	}

	/** @return the suggestion shown by any controller */
	public static CurrentCompletionInfo getCurrentCompletionInfo() {
		return currentInfo;
	}

	/** @return whether the notice that an explicit request found nothing is shown */
	public boolean isNoSuggestionsShown() {
		return noSuggestionsShown;
	}

	private void showPopup(String message) {
		InlineCompletionPopup.show(widget, message);
		popupShown = true;
	}

	/** @return the ghost text shown, {@code null} when none is */
	public @Nullable GhostText getShownGhostText() {
		return shown;
	}

	/** @return the code minings that show the ghost text, none when none is shown */
	public List<GhostTextLayout.MiningSpec> getShownLayout() {
		GhostText ghost = shown;
		IDocument doc = document;
		if (ghost == null || doc == null) {
			return List.of();
		}
		try {
			return GhostTextLayout.layout(doc, ghost, widget.getTabs(), this::isLineVisible, false, widget.getWordWrap() ? this::wrapOffsets : null);
		} catch (BadLocationException e) {
			return List.of();
		}
	}

	private boolean isLineVisible(int line) {
		return !(viewer instanceof ITextViewerExtension5 extension) || extension.modelLine2WidgetLine(line) != -1;
	}

	/** @return where the widget wraps a line of the text, its start left out */
	private int[] wrapOffsets(String text) {
		TextLayout layout = new TextLayout(widget.getDisplay());
		GC gc = new GC(widget);
		try {
			layout.setFont(widget.getFont());
			layout.setTabs(new int[] { widget.getTabs() * gc.stringExtent(" ").x }); //$NON-NLS-1$
			layout.setWidth(Math.max(1, widget.getClientArea().width - widget.getLeftMargin() - widget.getRightMargin()));
			layout.setText(text);
			int[] offsets = layout.getLineOffsets();
			return Arrays.copyOfRange(offsets, 1, Math.max(1, offsets.length - 1));
		} finally {
			gc.dispose();
			layout.dispose();
		}
	}

	/**
	 * @return whether the code mining sits where the ghost text is drawn: an inline
	 *         one at the caret or in the text moved below the suggestion, a line
	 *         header one on a line the suggestion continues above
	 */
	public boolean coversMining(ICodeMining mining) {
		GhostText ghost = shown;
		IDocument doc = document;
		if (ghost == null || doc == null) {
			return false;
		}
		int offset = mining.getPosition().getOffset();
		List<GhostTextLayout.MiningSpec> layout = getShownLayout();
		if (mining instanceof LineHeaderCodeMining) {
			return layout.stream().anyMatch(spec -> spec.kind() == GhostTextLayout.Kind.HEADER && spec.offset() == offset);
		}
		try {
			IRegion moved = GhostTextLayout.movedText(doc, ghost, layout);
			return offset == ghost.anchor() || (moved != null && offset >= moved.getOffset() && offset < moved.getOffset() + moved.getLength());
		} catch (BadLocationException e) {
			return false;
		}
	}

	/** @return whether the ghost text shown has been drawn */
	public boolean isGhostPainted() {
		return shown != null && painted;
	}

	/** @return the style of each character of the text moved below the suggestion, as it is drawn there */
	public List<TextStyle> getMovedTextStyles() {
		return movedTextStyles;
	}

	/** @return the suggestions of the current request, {@code null} when there is none */
	public @Nullable InlineCompletionSession getSession() {
		return session;
	}

	// ---- acting on the suggestion ----

	/** Inserts the whole suggestion shown. */
	public void accept() {
		GhostText ghost = shown;
		IDocument doc = document;
		if (ghost == null || doc == null) {
			return;
		}
		String text = ghost.candidate().text();
		edit(doc, ghost.replaceStart(), ghost.replaceEnd() - ghost.replaceStart(), text);
		fire(InlineCompletionEventKind.ACCEPT_FULL, ghost.text(), elapsedOnce());
		accepted(ghost.candidate());
	}

	/** Inserts the next word of the suggestion shown, by the word detector of the document's content type. */
	public void acceptNextWord() {
		GhostText ghost = shown;
		IDocument doc = document;
		if (ghost != null && doc != null) {
			acceptPart(ghost, InlineCompletionUtil.getWordLength(ghost.text(), InlineCompletionExtensions.getInstance().getWordDetector(doc)),
					InlineCompletionEventKind.ACCEPT_WORD);
		}
	}

	/** Inserts the next line of the suggestion shown, with its line delimiter. */
	public void acceptNextLine() {
		GhostText ghost = shown;
		if (ghost != null) {
			acceptPart(ghost, InlineCompletionUtil.getLineLength(ghost.text()), InlineCompletionEventKind.ACCEPT_LINE);
		}
	}

	private void acceptPart(GhostText ghost, int length, InlineCompletionEventKind kind) {
		IDocument doc = document;
		if (doc == null || length == 0) {
			return;
		}
		String part = ghost.text().substring(0, length);
		edit(doc, ghost.anchor(), 0, part);
		fire(kind, part, elapsedOnce());
		refresh();
		if (shown == null) {
			accepted(ghost.candidate());
		}
	}

	/** Replaces text of the document and puts the caret after it. */
	private void edit(IDocument doc, int offset, int length, String text) {
		editing = true;
		try {
			doc.replace(offset, length, text);
			expectedCaret = offset + text.length();
			viewer.setSelectedRange(expectedCaret, 0);
		} catch (BadLocationException e) {
			LanguageServerPlugin.logError(e);
		} finally {
			editing = false;
		}
	}

	/** Ends the session of a suggestion accepted to its end, and sends its command to its server. */
	private void accepted(InlineCompletionCandidate candidate) {
		hide();
		Command command = candidate.command();
		LanguageServerWrapper server = candidate.server();
		if (command != null && server != null) {
			server.execute(null, languageServer -> languageServer.getWorkspaceService()
					.executeCommand(new ExecuteCommandParams(command.getCommand(), command.getArguments())));
		}
	}

	/** Shows the next or previous suggestion; a single automatic one asks the servers for alternatives. */
	public void cycle(boolean forward) {
		InlineCompletionSession current = session;
		IDocument doc = document;
		if (current == null || doc == null || shown == null) {
			return;
		}
		if (current.size() == 1 && current.getTriggerKind() == InlineCompletionTriggerKind.Automatic && !alternativesRequested) {
			alternativesRequested = true;
			request(InlineCompletionTriggerKind.Invoked, true);
			return;
		}
		GhostText ghost = current.cycle(doc, caret(), forward);
		if (ghost != null) {
			show(ghost);
			int[] position = current.position(doc, caret());
			if (position[1] > 1) {
				showPopup(position[0] + "/" + position[1]); //$NON-NLS-1$
			}
		}
	}

	/** Hides the suggestion shown, and cancels the pending request. */
	public void dismiss() {
		cancel();
		GhostText ghost = shown;
		if (ghost != null) {
			fire(InlineCompletionEventKind.DISMISS, ghost.candidate().text(), elapsedOnce());
		}
		hide();
	}

	// ---- the editor ----

	private void verifyKey(VerifyEvent event) {
		GhostText ghost = shown;
		if (event.character == SWT.ESC && (ghost != null || pending != null)) {
			dismiss();
			event.doit = false;
		} else if (ghost != null && event.character == SWT.TAB && tabAccepts(ghost, event.stateMask)) {
			accept();
			event.doit = false;
		} else if (event.character == SWT.ESC) {
			cancel();
		} else {
			keyTyping = true;
		}
	}

	private boolean tabAccepts(GhostText ghost, int stateMask) {
		IDocument doc = document;
		if (doc == null) {
			return false;
		}
		try {
			IRegion line = doc.getLineInformationOfOffset(ghost.anchor());
			String beforeCaret = doc.get(line.getOffset(), ghost.anchor() - line.getOffset());
			boolean spacesForTabs = EditorsUI.getPreferenceStore().getBoolean(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_SPACES_FOR_TABS);
			return TabKeyPolicy.tabAccepts(SWT.TAB, stateMask, true, beforeCaret,
					ghost.text(), TabKeyPolicy.tabInsertion(beforeCaret, widget.getTabs(), spacesForTabs));
		} catch (BadLocationException e) {
			return false;
		}
	}

	private void focusChanged(Event event) {
		focused = event.type == SWT.FocusIn;
		if (!focused) {
			cancel();
			if (shown != null) {
				fire(InlineCompletionEventKind.DISABLED, null, elapsedOnce());
			}
			hide();
		}
	}

	private void caretMoved(CaretEvent event) {
		int offset = viewer instanceof ITextViewerExtension5 extension ? extension.widgetOffset2ModelOffset(event.caretOffset) : event.caretOffset;
		if (offset == expectedCaret || editing) {
			return;
		}
		expectedCaret = -1;
		if (session != null || pending != null) {
			cancel();
			hide();
		}
	}

	private void documentChanged(int offset, int deleted, String inserted) {
		InlineCompletionSession current = session;
		if (current != null) {
			current.documentChanged(offset, deleted, inserted.length());
		}
		if (editing) {
			return;
		}
		if (noSuggestionsShown) {
			hidePopup();
		}
		EditKind kind = EditKind.classify(caretBefore, offset, deleted, inserted);
		if (kind == EditKind.OTHER) {
			cancel();
			hide();
			return;
		}
		expectedCaret = offset + inserted.length();
		GhostText before = shown;
		// the widget moves the caret after the change
		refresh(expectedCaret);
		if (shown == null) {
			hide();
		}
		IDocument doc = document;
		if (before != null && shown == null && kind == EditKind.TYPE_AT_CARET && doc != null) {
			// the suggestion typed to its end, or text close to it inserted, counts as accepted
			if (before.text().equals(inserted)) {
				try {
					fire(InlineCompletionEventKind.ACCEPT_EDIT, doc.get(before.replaceStart(), expectedCaret - before.replaceStart()), elapsedOnce());
				} catch (BadLocationException e) {
					LanguageServerPlugin.logError(e);
				}
			} else if (GhostTextComputer.isNearMatch(inserted, before.text())) {
				fire(InlineCompletionEventKind.ACCEPT_EDIT, inserted, elapsedOnce());
			}
		}
		if (keyTyping && focused && shown == null && kind.triggersAutomatically() && store.getBoolean(PreferenceInitializer.AUTOMATIC)) {
			widget.getDisplay().timerExec(store.getInt(PreferenceInitializer.DELAY), automaticRequest);
		}
	}

	// ---- helpers ----

	private int caret() {
		return viewer.getSelectedRange().x;
	}

	/** @return the time since the suggestion was viewed, the first time it is asked for after the view */
	private @Nullable Long elapsedOnce() {
		if (elapsedReported || viewTime == 0) {
			return null;
		}
		elapsedReported = true;
		return System.currentTimeMillis() - viewTime;
	}

	private void fire(InlineCompletionEventKind kind, @Nullable String text, @Nullable Long elapsed) {
		UUID current = uuid;
		IDocument doc = document;
		if (current != null) {
			InlineCompletionExtensions.getInstance().fireEvent(new InlineCompletionEvent(current, kind, doc == null ? null : LSPEclipseUtils.toUri(doc), text, elapsed));
		}
	}
}
