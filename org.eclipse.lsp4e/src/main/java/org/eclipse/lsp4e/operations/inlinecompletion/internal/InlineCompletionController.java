package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension;
import org.eclipse.jface.text.ITextViewerExtension2;
import org.eclipse.jface.text.ITextViewerExtension4;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionListenerExtension2;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.codemining.ICodeMining;
import org.eclipse.jface.text.codemining.ICodeMiningProvider;
import org.eclipse.jface.text.codemining.LineHeaderCodeMining;
import org.eclipse.jface.text.source.ISourceViewerExtension4;
import org.eclipse.jface.text.source.ISourceViewerExtension5;
import org.eclipse.lsp4e.LSPEclipseUtils;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.LanguageServerWrapper;
import org.eclipse.lsp4e.LanguageServers;
import org.eclipse.lsp4e.internal.PreferenceInitializer;
import org.eclipse.lsp4e.operations.completion.LSCompletionProposal;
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
import org.eclipse.lsp4j.SelectedCompletionInfo;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CaretEvent;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditorPreferenceConstants;

/**
 * Asks the servers of the viewer's document for inline completions, shows the
 * current one as ghost text at the caret, and accepts or dismisses it. There is
 * one for the viewer of each open editor.
 */
public final class InlineCompletionController {

	private static final Map<ITextViewer, InlineCompletionController> CONTROLLERS = new ConcurrentHashMap<>();
	/** Active while a suggestion is shown: its keys are bound in it. */
	private static final String VISIBLE_CONTEXT = "org.eclipse.lsp4e.inlineCompletion.visible"; //$NON-NLS-1$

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
	private @Nullable IContextActivation contextActivation;
	private boolean painted;
	private boolean disposed;
	/** Whether the content assist popup is open, and the proposal selected in it. */
	private boolean popupOpen;
	private boolean proposalApplied;
	/** Set from the popup's closing until the proposal it may apply is applied. */
	private boolean popupClosing;
	private @Nullable SelectedCompletionInfo selected;
	/** The line end where the first row of the ghost text is drawn, -1 when none is. */
	private int lineEnd = -1;
	/** Where a code mining drew the first row of the ghost text inside its line, -1 when none did. */
	private int firstRow = -1;
	/** The text after the caret that a multi-line suggestion moves below it, hidden where it is. */
	private @Nullable IRegion movedRegion;
	private @Nullable StyledText measure;
	/** The bottom margin before rows were drawn below the last line, -1 when none are. */
	private int bottomMargin = -1;
	private String drawnState = ""; //$NON-NLS-1$
	/** The layout last drawn, which painting, the presentation and the code minings use. */
	private volatile List<GhostTextLayout.MiningSpec> drawnLayout = List.of();
	private final Map<Integer, Font> fonts = new HashMap<>();
	private @Nullable Font fontsOf;
	private boolean noSuggestionsShown;
	private static volatile CurrentCompletionInfo currentInfo = CurrentCompletionInfo.NONE;

	private @Nullable Request pending;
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
	/** The last document change that the viewer told of, once the widget had taken it. */
	private @Nullable DocumentEvent widgetChange;
	/** Set while a document change is handled that the widget has not taken yet. */
	private boolean widgetBehind;
	/** Set when the drawing waits for the widget to take the document change. */
	private boolean drawingDeferred;

	/** One request to the servers of the document. */
	private static final class Request {
		final long start = System.currentTimeMillis();
		final IDocument snapshot;
		final URI uri;
		final int offset;
		/** Whether the user asked, and is told when nothing is found. */
		final boolean explicit;
		/** The changes of the document since the request: offset, deleted and inserted length. */
		final List<int[]> changes = new ArrayList<>();
		boolean typed;
		boolean failed;
		@Nullable
		SelectedCompletionInfo selected;
		List<CompletableFuture<?>> answers = List.of();
		int unanswered;

		Request(IDocument document, URI uri, int offset, boolean explicit) {
			this.snapshot = new Document(document.get());
			this.uri = uri;
			this.offset = offset;
			this.explicit = explicit;
		}

		void cancel() {
			answers.forEach(answer -> answer.cancel(true));
		}

		/** @return the candidate where the changes since the request moved it, {@code null} if they changed its start */
		@Nullable
		InlineCompletionCandidate track(InlineCompletionCandidate candidate) {
			TrackedRange range = new TrackedRange(candidate.start(), candidate.end());
			for (int[] change : changes) {
				range = change[0] < range.start() ? null : range.apply(change[0], change[1], change[2]);
				if (range == null) {
					return null;
				}
			}
			return new InlineCompletionCandidate(candidate.server(), range.start(), range.end(), candidate.text(), candidate.snippet(),
					candidate.filterText(), candidate.command());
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
			// the projection that the widget shows may take the change only after this listener
			widgetBehind = event != widgetChange;
			try {
				InlineCompletionController.this.documentChanged(event.getOffset(), event.getLength(), event.getText() == null ? "" : event.getText()); //$NON-NLS-1$
			} finally {
				widgetBehind = false;
			}
		}
	};

	/** Told of a document change once the widget has taken it, when the drawing may follow it. */
	private final ITextListener textListener = event -> {
		widgetChange = event.getDocumentEvent();
		if (drawingDeferred && widgetChange != null) {
			drawingDeferred = false;
			shownChanged();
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
		viewer.addTextListener(controller.textListener);
		((ITextViewerExtension) viewer).prependVerifyKeyListener(controller.keyListener);
		StyledText widget = controller.widget;
		widget.addListener(SWT.KeyDown, controller.keyDownListener);
		widget.addListener(SWT.FocusIn, controller.focusListener);
		widget.addListener(SWT.FocusOut, controller.focusListener);
		widget.addCaretListener(controller.caretListener);
		widget.addListener(SWT.Paint, controller::paint);
		((ITextViewerExtension4) viewer).addTextPresentationListener(controller::applyTextPresentation);
		widget.addDisposeListener(event -> controller.dispose());
		if (viewer instanceof ISourceViewerExtension4 extension && extension.getContentAssistantFacade() != null) {
			extension.getContentAssistantFacade().addCompletionListener(controller.new PopupListener());
		}
	}

	private void dispose() {
		disposed = true;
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
		fonts.values().forEach(Font::dispose);
		StyledText probe = measure;
		if (probe != null) {
			probe.getShell().dispose();
		}
	}

	// ---- requests ----

	/** Asks the servers for suggestions at the caret. */
	public void trigger() {
		request(InlineCompletionTriggerKind.Invoked, false, true);
	}

	private void automaticRequest() {
		Request current = pending;
		if (widget.isDisposed() || (current != null && System.currentTimeMillis() - current.start < staleRequestTimeout)) {
			return;
		}
		request(InlineCompletionTriggerKind.Automatic, false, false);
	}

	/** Sets after how many ms a pending request no longer holds back automatic ones. */
	public void setStaleRequestTimeout(long millis) {
		this.staleRequestTimeout = millis;
	}

	/**
	 * @param additional
	 *            whether the request asks for alternatives to add to the session
	 * @param explicit
	 *            whether the user asked
	 */
	private void request(InlineCompletionTriggerKind kind, boolean additional, boolean explicit) {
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
					new InlineCompletionContext(kind, popupOpen ? selected : null));
		} catch (BadLocationException e) {
			LanguageServerPlugin.logError(e);
			return;
		}
		if (!additional) {
			hide();
			session = new InlineCompletionSession(kind, popupOpen && selected != null);
			uuid = UUID.randomUUID();
			viewed.clear();
			alternativesRequested = false;
			requestTime = System.currentTimeMillis();
		}
		fire(additional ? InlineCompletionEventKind.FETCH_ADDITIONAL : InlineCompletionEventKind.FETCH_FIRST, null, null);
		InlineCompletionStatus.getInstance().setState(InlineCompletionStatus.State.FETCHING);
		Map<LanguageServerWrapper, CompletableFuture<@Nullable Either<List<InlineCompletionItem>, InlineCompletionList>>> answers = servers
				.computeAll(server -> server.getTextDocumentService().inlineCompletion(params));
		Request request = new Request(current, uri, offset, explicit);
		request.selected = params.getContext().getSelectedCompletionInfo();
		request.answers = List.copyOf(answers.values());
		request.unanswered = answers.size();
		pending = request;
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
			request.failed = true;
			if (loggedFailures.add(server)) {
				LanguageServerPlugin.logError(cause);
			}
		}
		InlineCompletionSession current = session;
		if (result != null && current != null) {
			// normalized in the document as it was asked about, then moved by the changes since
			List<InlineCompletionCandidate> candidates = CandidateNormalizer.normalize(result, request.snapshot, request.offset, server,
					snippet -> Snippets.expand(snippet, request.uri).text());
			SelectedCompletionInfo info = request.selected;
			if (info != null) {
				// only what extends the proposal selected in the popup
				int start = offset(request.snapshot, info.getRange().getStart());
				int end = offset(request.snapshot, info.getRange().getEnd());
				candidates = candidates.stream().filter(candidate -> GhostTextComputer.extendsSelectedCompletion(candidate, start, end, info.getText())).toList();
			}
			current.addCandidates(candidates.stream().map(request::track).filter(Objects::nonNull).toList());
			refresh();
		}
		if (--request.unanswered == 0) {
			pending = null;
			InlineCompletionStatus.getInstance().requestEnded(request.failed);
			if (shown == null && request.typed) {
				// what was typed meanwhile does not fit the answers: ask again where the caret is now
				if (request.explicit || store.getBoolean(PreferenceInitializer.AUTOMATIC)) {
					request(request.explicit ? InlineCompletionTriggerKind.Invoked : InlineCompletionTriggerKind.Automatic, false, request.explicit);
				}
			} else if (request.explicit && current != null && current.size() == 0) {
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
			shownChanged();
		} else {
			show(ghost);
		}
	}

	private void show(GhostText ghost) {
		shown = ghost;
		shownChanged();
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
		shownChanged();
	}

	/**
	 * Follows the ghost text shown: the context of its keys, the moved text hidden
	 * where it is, the room below the last line, and the code minings that draw it.
	 */
	private void shownChanged() {
		if (widgetBehind) {
			// the widget is not to be touched while it takes the change
			drawingDeferred = true;
		} else if (!disposed) {
			updateDrawing();
		}
		updateContext();
	}

	private void updateDrawing() {
		List<GhostTextLayout.MiningSpec> layout = getShownLayout();
		drawnLayout = layout;
		IRegion moved = null;
		IDocument doc = document;
		GhostText ghost = shown;
		try {
			moved = ghost == null || doc == null ? null : GhostTextLayout.movedText(doc, ghost, layout);
		} catch (BadLocationException e) {
			// nothing moves
		}
		int first = layout.stream().filter(spec -> spec.kind() == GhostTextLayout.Kind.CONTENT).mapToInt(GhostTextLayout.MiningSpec::offset).findFirst().orElse(-1);
		int end = first >= 0 && isLineEnd(first) ? first : -1;
		// the code mining of a first row inside the line makes room on the character before it, and leaves
		// that room there when it moves on with typing or goes
		int row = first >= 0 && end < 0 ? first : -1;
		if (firstRow >= 0 && firstRow != row) {
			clearMetrics(firstRow, firstRow);
		}
		firstRow = row;
		// the presentation hides the moved text and makes room for the first row at the line end
		IRegion before = movedRegion;
		int from = Math.min(min(before, lineEnd), min(moved, end));
		int to = Math.max(max(before, lineEnd), max(moved, end));
		movedRegion = moved;
		lineEnd = end;
		if (moved == null && end < 0 && from <= to) {
			// all as it was at once, also where text was inserted, though the presentation may come later
			clearMetrics(from, to);
			viewer.invalidateTextPresentation();
		} else if (from <= to && doc != null) {
			try {
				// whole lines, where text typed in may have taken the style next to it
				int start = doc.getLineInformationOfOffset(from).getOffset();
				IRegion last = doc.getLineInformationOfOffset(Math.min(to, doc.getLength()));
				((ITextViewerExtension2) viewer).invalidateTextPresentation(start, last.getOffset() + last.getLength() - start);
			} catch (BadLocationException e) {
				viewer.invalidateTextPresentation();
			}
		}
		int rows = layout.stream().filter(spec -> spec.kind() == GhostTextLayout.Kind.END_OF_DOCUMENT).mapToInt(spec -> spec.rows().size()).sum();
		if (rows > 0 && bottomMargin < 0) {
			bottomMargin = widget.getBottomMargin();
		}
		if (bottomMargin >= 0) {
			int margin = bottomMargin + rows * widget.getLineHeight();
			if (widget.getBottomMargin() != margin) {
				widget.setBottomMargin(margin);
			}
			if (rows == 0) {
				bottomMargin = -1;
			}
		}
		painted = false;
		drawnState = drawingState();
		if (viewer instanceof ISourceViewerExtension5 minings) {
			minings.updateCodeMinings();
		}
		widget.redraw();
	}

	/** Takes the glyph metrics of the ghost text off the widget's lines from {@code from} to {@code to}. */
	private void clearMetrics(int from, int to) {
		IDocument doc = document;
		try {
			if (doc == null || !(viewer instanceof ITextViewerExtension5 extension)) {
				return;
			}
			int start = doc.getLineInformationOfOffset(from).getOffset();
			int last = doc.getLineOfOffset(Math.min(to, doc.getLength()));
			// the line delimiters included, where the first row is given room
			IRegion lines = extension.modelRange2WidgetRange(new Region(start, doc.getLineOffset(last) + doc.getLineLength(last) - start));
			if (lines == null) {
				return;
			}
			StyleRange[] styles = widget.getStyleRanges(lines.getOffset(), lines.getLength());
			for (StyleRange style : styles) {
				style.metrics = null;
			}
			widget.replaceStyleRanges(lines.getOffset(), lines.getLength(), styles);
		} catch (BadLocationException | IllegalArgumentException e) {
			// nothing to clear
		}
	}

	private static int min(@Nullable IRegion region, int offset) {
		return Math.min(region == null ? Integer.MAX_VALUE : region.getOffset(), offset < 0 ? Integer.MAX_VALUE : offset);
	}

	private static int max(@Nullable IRegion region, int offset) {
		return Math.max(region == null ? -1 : region.getOffset() + region.getLength(), offset < 0 ? -1 : offset + 1);
	}

	private boolean isLineEnd(int offset) {
		IDocument doc = document;
		try {
			return doc != null && offset < doc.getLength() && (doc.getChar(offset) == '\r' || doc.getChar(offset) == '\n');
		} catch (BadLocationException e) {
			return false;
		}
	}

	/** @return what the drawing of the ghost text depends on besides the ghost text */
	private String drawingState() {
		return widget.getFont() + " " + widget.getTabs() + " " + widget.getWordWrap() + " " + widget.getClientArea().width; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Hides the moved text where it is, with characters of no width. */
	private void applyTextPresentation(TextPresentation presentation) {
		IRegion moved = movedRegion;
		IRegion extent = presentation.getExtent();
		if (extent == null) {
			return;
		}
		GhostTextLayout.MiningSpec first = lineEndRow();
		if (first != null && lineEnd >= extent.getOffset() && lineEnd < extent.getOffset() + extent.getLength()) {
			StyleRange room = new StyleRange(lineEnd, 1, null, null);
			GC gc = new GC(widget);
			gc.setFont(widget.getFont());
			room.metrics = new GlyphMetrics(0, 0, gc.stringExtent(first.firstRow()).x);
			gc.dispose();
			presentation.mergeStyleRange(room);
		}
		if (moved == null) {
			return;
		}
		int start = Math.max(moved.getOffset(), extent.getOffset());
		int end = Math.min(moved.getOffset() + moved.getLength(), extent.getOffset() + extent.getLength());
		if (start < end) {
			StyleRange hidden = new StyleRange(start, end - start, null, null);
			// as high above the baseline as the line, so that what follows them is located on its row
			hidden.metrics = new GlyphMetrics(widget.getBaseline(), 0, 0);
			presentation.mergeStyleRange(hidden);
		}
	}

	/**
	 * Draws the ghost text at the end of the document, and sees to it that what the
	 * ghost text depends on is followed: the font, tab width and word wrap, and the
	 * moved text hidden again where others styled it anew.
	 */
	private void paint(Event event) {
		GhostText ghost = shown;
		if (ghost == null) {
			return;
		}
		if (!drawingState().equals(drawnState)) {
			drawnState = drawingState();
			widget.getDisplay().asyncExec(() -> {
				if (!widget.isDisposed() && shown == ghost) {
					updateDrawing();
				}
			});
			return;
		}
		IRegion moved = movedRegion;
		StyleRange style = moved == null ? null : widget.getStyleRangeAtOffset(widgetOffset(moved.getOffset()));
		if (moved != null && (style == null || style.metrics == null)) {
			widget.getDisplay().asyncExec(() -> ((ITextViewerExtension2) viewer).invalidateTextPresentation(moved.getOffset(), moved.getLength()));
		}
		GhostTextLayout.MiningSpec first = lineEndRow();
		if (first != null) {
			Point end = widget.getLocationAtOffset(widgetOffset(first.offset()));
			event.gc.setFont(widget.getFont());
			event.gc.setForeground(widget.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
			event.gc.drawString(first.firstRow(), end.x, end.y, true);
			painted = true;
		}
		for (GhostTextLayout.MiningSpec spec : drawnLayout) {
			if (spec.kind() == GhostTextLayout.Kind.END_OF_DOCUMENT) {
				Point end = widget.getLocationAtOffset(widget.getCharCount());
				event.gc.setFont(widget.getFont());
				event.gc.setForeground(widget.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
				event.gc.drawString(spec.firstRow(), end.x, end.y, true);
				drawRows(event.gc, spec, widget.getLeftMargin() - widget.getHorizontalPixel(), end.y + widget.getLineHeight());
				painted = true;
			}
		}
	}

	/**
	 * Draws the rows of a mining from (x, y) down, the moved text at their end in
	 * the styles it has where it is.
	 *
	 * @return the size of the rows drawn
	 */
	Point drawRows(GC gc, GhostTextLayout.MiningSpec spec, int x, int y) {
		Color ghostColor = widget.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
		List<TextStyle> styles = getMovedTextStyles();
		IRegion moved = movedRegion;
		IDocument doc = document;
		int[] sources = new int[0];
		if (spec.moved() > 0 && moved != null && doc != null) {
			try {
				sources = GhostTextLayout.movedRowSources(doc.get(moved.getOffset(), moved.getLength()), spec.movedStart(), widget.getTabs());
			} catch (BadLocationException e) {
				// drawn as ghost text
			}
		}
		int movedFrom = spec.rows().stream().mapToInt(String::length).sum() - spec.moved();
		int width = 0;
		int index = 0;
		for (int row = 0; row < spec.rows().size(); row++) {
			String text = spec.rows().get(row);
			int rowX = x;
			for (int i = 0; i < text.length(); i++, index++) {
				int source = index - movedFrom;
				TextStyle style = source >= 0 && source < sources.length && sources[source] >= 0 && sources[source] < styles.size()
						? styles.get(sources[source]) : null;
				gc.setFont(style == null ? widget.getFont() : style.font);
				gc.setForeground(style == null ? ghostColor : style.foreground);
				String character = String.valueOf(text.charAt(i));
				gc.drawString(character, rowX, y + row * widget.getLineHeight(), true);
				rowX += gc.stringExtent(character).x;
			}
			width = Math.max(width, rowX - x);
		}
		return new Point(width, spec.rows().size() * widget.getLineHeight());
	}

	/** @return the first row of the ghost text when it is drawn at the end of a line, by the controller */
	private GhostTextLayout.@Nullable MiningSpec lineEndRow() {
		int end = lineEnd;
		return end < 0 ? null : drawnLayout.stream().filter(spec -> spec.kind() == GhostTextLayout.Kind.CONTENT && spec.offset() == end).findFirst().orElse(null);
	}

	/** Called when a code mining of the ghost text is drawn. */
	void painted(GhostText ghost) {
		if (ghost == shown) {
			painted = true;
		}
	}

	private int widgetOffset(int offset) {
		return viewer instanceof ITextViewerExtension5 extension ? extension.modelOffset2WidgetOffset(offset) : offset;
	}

	/** @return the font of the widget in the style */
	private Font font(int style) {
		Font base = widget.getFont();
		if (style == SWT.NORMAL) {
			return base;
		}
		if (fontsOf != base) {
			fonts.values().forEach(Font::dispose);
			fonts.clear();
			fontsOf = base;
		}
		return fonts.computeIfAbsent(style, key -> {
			FontData[] data = base.getFontData();
			for (FontData each : data) {
				each.setStyle(key);
			}
			return new Font(widget.getDisplay(), data);
		});
	}

	/**
	 * @return the code minings that draw the ghost text shown: its first row in the
	 *         line, its further rows above the next line
	 */
	List<ICodeMining> minings(ICodeMiningProvider provider) {
		GhostText ghost = shown;
		List<ICodeMining> minings = new ArrayList<>();
		for (GhostTextLayout.MiningSpec spec : drawnLayout) {
			try {
				if (spec.kind() == GhostTextLayout.Kind.CONTENT && !isLineEnd(spec.offset())) {
					minings.add(new GhostTextMiningProvider.FirstRow(spec, ghost, this, provider));
				} else if (spec.kind() == GhostTextLayout.Kind.HEADER) {
					minings.add(new GhostTextMiningProvider.Rows(spec, ghost, this, provider));
				}
			} catch (BadLocationException e) {
				// not drawn
			}
		}
		return minings;
	}

	/** Activates the context of the keys that act on a suggestion while one is shown. */
	private void updateContext() {
		IContextService contexts = PlatformUI.getWorkbench().getService(IContextService.class);
		IContextActivation activation = contextActivation;
		if (shown != null && activation == null) {
			contextActivation = contexts.activateContext(VISIBLE_CONTEXT);
		} else if (shown == null && activation != null) {
			contexts.deactivateContext(activation);
			contextActivation = null;
		}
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
		if (widget.getDisplay().getThread() != Thread.currentThread()) {
			// as last drawn: the widget's tab width, font and wrapping are the UI thread's
			return drawnLayout;
		}
		GhostText ghost = shown;
		IDocument doc = document;
		if (ghost == null || doc == null) {
			return List.of();
		}
		try {
			return GhostTextLayout.layout(doc, ghost, widget.getTabs(), this::isLineVisible, popupOpen, widget.getWordWrap() ? this::wrapOffsets : null);
		} catch (BadLocationException e) {
			return List.of();
		}
	}

	private boolean isLineVisible(int line) {
		return !(viewer instanceof ITextViewerExtension5 extension) || extension.modelLine2WidgetLine(line) != -1;
	}

	/**
	 * @return where the widget wraps a line of the text, its start left out: as a
	 *         widget like it, never shown, lays the text out
	 */
	private int[] wrapOffsets(String text) {
		StyledText probe = measure;
		if (probe == null || probe.isDisposed()) {
			probe = new StyledText(new Shell(widget.getDisplay()), SWT.MULTI | SWT.WRAP);
			measure = probe;
		}
		probe.setFont(widget.getFont());
		probe.setTabs(widget.getTabs());
		probe.setMargins(widget.getLeftMargin(), 0, widget.getRightMargin(), 0);
		probe.setSize(widget.getClientArea().width, widget.getLineHeight());
		probe.setText(text);
		List<Integer> starts = new ArrayList<>();
		int y = probe.getTextBounds(0, 0).y;
		for (int offset = 1; offset < text.length(); offset++) {
			int top = probe.getTextBounds(offset, offset).y;
			if (top != y) {
				starts.add(offset);
				y = top;
			}
		}
		return starts.stream().mapToInt(Integer::intValue).toArray();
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
		List<GhostTextLayout.MiningSpec> layout = drawnLayout;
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
		IRegion moved = movedRegion;
		List<TextStyle> styles = new ArrayList<>();
		for (int i = 0; moved != null && i < moved.getLength(); i++) {
			StyleRange style = widget.getStyleRangeAtOffset(widgetOffset(moved.getOffset() + i));
			styles.add(new TextStyle(font(style == null ? SWT.NORMAL : style.fontStyle),
					style == null || style.foreground == null ? widget.getForeground() : style.foreground, null));
		}
		return styles;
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
		InlineCompletionCandidate candidate = ghost.candidate();
		String snippet = candidate.snippet();
		Snippets.Expansion expansion = snippet == null ? null : Snippets.expand(snippet, LSPEclipseUtils.toUri(doc));
		edit(doc, ghost.replaceStart(), ghost.replaceEnd() - ghost.replaceStart(), expansion == null ? candidate.text() : expansion.text());
		fire(InlineCompletionEventKind.ACCEPT_FULL, ghost.text(), elapsedOnce());
		if (expansion != null) {
			hide();
			Snippets.enterLinkedMode(viewer, ghost.replaceStart(), expansion);
		}
		// no follow-up while the placeholders of a snippet are edited
		accepted(candidate, expansion == null);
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
		InlineCompletionSession current = session;
		if (current != null) {
			viewed.add(current.partAccepted(ghost.candidate()));
		}
		edit(doc, ghost.anchor(), 0, part);
		fire(kind, part, elapsedOnce());
		refresh();
		if (shown == null) {
			accepted(ghost.candidate(), true);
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

	/**
	 * Ends the session of a suggestion accepted to its end, sends its command to
	 * its server, and asks for the next suggestion if follow-ups are on.
	 */
	private void accepted(InlineCompletionCandidate candidate, boolean followUp) {
		hide();
		Command command = candidate.command();
		LanguageServerWrapper server = candidate.server();
		if (command != null && server != null) {
			server.execute(null, languageServer -> languageServer.getWorkspaceService()
					.executeCommand(new ExecuteCommandParams(command.getCommand(), command.getArguments())));
		}
		if (followUp && store.getBoolean(PreferenceInitializer.FOLLOW_UP)) {
			request(InlineCompletionTriggerKind.Invoked, false, false);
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
			request(InlineCompletionTriggerKind.Invoked, true, false);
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
			keyTyping = event.character != 0;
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
		if (offset == expectedCaret || editing || keyTyping || popupOpen || popupClosing) {
			// a key that edits moves the caret along with its edit, and so does the popup applying a proposal
			return;
		}
		expectedCaret = -1;
		if (session != null || pending != null) {
			cancel();
			hide();
		}
	}

	private void documentChanged(int offset, int deleted, String inserted) {
		// what the presentation changed for the ghost text moves with the text
		IRegion moved = movedRegion;
		if (moved != null && offset <= moved.getOffset()) {
			movedRegion = new Region(Math.max(offset, moved.getOffset() + inserted.length() - deleted), moved.getLength());
		}
		if (lineEnd >= offset) {
			lineEnd = Math.max(offset, lineEnd + inserted.length() - deleted);
		}
		InlineCompletionSession current = session;
		if (current != null) {
			current.documentChanged(offset, deleted, inserted.length());
		}
		Request request = pending;
		if (request != null) {
			request.changes.add(new int[] { offset, deleted, inserted.length() });
			request.typed |= keyTyping;
		}
		if (editing) {
			return;
		}
		if (noSuggestionsShown) {
			hidePopup();
		}
		EditKind kind = EditKind.classify(caretBefore, offset, deleted, inserted);
		if (kind == EditKind.OTHER && !popupOpen && !popupClosing) {
			cancel();
			hide();
			return;
		}
		expectedCaret = offset + inserted.length();
		GhostText before = shown;
		// the widget moves the caret after the change
		refresh(expectedCaret);
		IDocument doc = document;
		boolean typedToTheEnd = false;
		if (before != null && shown == null) {
			hide();
			typedToTheEnd = kind == EditKind.TYPE_AT_CARET && before.text().equals(inserted);
			// the suggestion typed to its end, or text close to it inserted, counts as accepted
			if (typedToTheEnd && doc != null) {
				try {
					fire(InlineCompletionEventKind.ACCEPT_EDIT, doc.get(before.replaceStart(), expectedCaret - before.replaceStart()), elapsedOnce());
				} catch (BadLocationException e) {
					LanguageServerPlugin.logError(e);
				}
			} else if (kind == EditKind.TYPE_AT_CARET && GhostTextComputer.isNearMatch(inserted, before.text())) {
				fire(InlineCompletionEventKind.ACCEPT_EDIT, inserted, elapsedOnce());
			}
		}
		if (keyTyping && focused && shown == null && kind.triggersAutomatically() && store.getBoolean(PreferenceInitializer.AUTOMATIC)) {
			// a suggestion typed to its end is followed up at once
			widget.getDisplay().timerExec(typedToTheEnd && store.getBoolean(PreferenceInitializer.FOLLOW_UP) ? 0 : store.getInt(PreferenceInitializer.DELAY),
					automaticRequest);
		}
	}

	// ---- the content assist popup ----

	/** Asks for suggestions that extend the proposal selected in the popup, and drops them when it closes. */
	private final class PopupListener implements ICompletionListener, ICompletionListenerExtension2 {

		@Override
		public void assistSessionStarted(ContentAssistEvent event) {
			popupOpen = true;
			proposalApplied = false;
			if (shown != null) {
				// only the first row while the popup is open
				updateDrawing();
			}
		}

		@Override
		public void selectionChanged(@Nullable ICompletionProposal proposal, boolean smartToggle) {
			if (!(proposal instanceof LSCompletionProposal completion) || !popupOpen) {
				return;
			}
			SelectedCompletionInfo info = completion.getSelectedCompletionInfo();
			selected = info;
			GhostText ghost = shown;
			InlineCompletionSession current = session;
			if (ghost != null && current != null && current.isBoundToSelectedCompletion() && ghost.candidate().text().startsWith(info.getText())) {
				return;
			}
			cancel();
			hide();
			widget.getDisplay().timerExec(store.getInt(PreferenceInitializer.DELAY), automaticRequest);
		}

		@Override
		public void applied(ICompletionProposal proposal) {
			proposalApplied = true;
		}

		@Override
		public void assistSessionEnded(ContentAssistEvent event) {
			popupOpen = false;
			popupClosing = true;
			// the popup closes before the proposal chosen in it is applied
			widget.getDisplay().asyncExec(() -> {
				popupClosing = false;
				selected = null;
				InlineCompletionSession current = session;
				if (disposed) {
					return;
				} else if (!proposalApplied && current != null && current.isBoundToSelectedCompletion()) {
					cancel();
					hide();
					if (store.getBoolean(PreferenceInitializer.AUTOMATIC)) {
						widget.getDisplay().timerExec(store.getInt(PreferenceInitializer.DELAY), automaticRequest);
					}
				} else {
					updateDrawing();
				}
			});
		}
	}

	// ---- helpers ----

	private static int offset(IDocument document, org.eclipse.lsp4j.Position position) {
		try {
			return document.getLineOffset(position.getLine()) + position.getCharacter();
		} catch (BadLocationException e) {
			return -1;
		}
	}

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
