package org.eclipse.lsp4e.test.inlinecompletion;

import static org.eclipse.lsp4e.internal.NullSafetyHelper.castNonNull;
import static org.eclipse.lsp4e.test.utils.TestUtils.createUniqueTestFile;
import static org.eclipse.lsp4e.test.utils.TestUtils.openTextViewer;
import static org.eclipse.lsp4e.test.utils.TestUtils.waitForAndAssertCondition;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.IFileBuffer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextPresentationListener;
import org.eclipse.jface.text.ITextViewerExtension2;
import org.eclipse.jface.text.ITextViewerExtension4;
import org.eclipse.jface.text.codemining.ICodeMining;
import org.eclipse.jface.text.codemining.ICodeMiningProvider;
import org.eclipse.jface.text.link.LinkedModeModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.ISourceViewerExtension5;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.LanguageServers;
import org.eclipse.lsp4e.internal.FileBufferListenerAdapter;
import org.eclipse.lsp4e.internal.SupportedFeatures;
import org.eclipse.lsp4e.operations.codelens.CodeLensProvider;
import org.eclipse.lsp4e.operations.inlayhint.InlayHintProvider;
import org.eclipse.lsp4e.operations.inlinecompletion.CurrentCompletionInfo;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletions;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.GhostText;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.GhostTextLayout.Kind;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.GhostTextLayout.MiningSpec;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionController;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionPopup;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionSession;
import org.eclipse.lsp4e.test.utils.AbstractTestWithProject;
import org.eclipse.lsp4e.test.utils.TestUtils;
import org.eclipse.lsp4e.tests.mock.MockLanguageServer;
import org.eclipse.lsp4e.tests.mock.MockLanguageServerFactory;
import org.eclipse.lsp4e.ui.UI;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlineCompletionCapabilities;
import org.eclipse.lsp4j.InlineCompletionItem;
import org.eclipse.lsp4j.InlineCompletionList;
import org.eclipse.lsp4j.InlineCompletionParams;
import org.eclipse.lsp4j.InlineCompletionTriggerKind;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.Registration;
import org.eclipse.lsp4j.RegistrationParams;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.StringValue;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.Unregistration;
import org.eclipse.lsp4j.UnregistrationParams;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.eclipse.ui.tests.harness.util.DisplayHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Tests for inline completion: ghost text, its interaction with the editor, and their common services. */
public class InlineCompletionTest extends AbstractTestWithProject {
	private static final int TIMEOUT = 5_000;

	/** The message of the errors that the mock server replies with when it is to fail. */
	private static final String FAILURE = "mock inline completion failure";

	/** Enables automatic requests with a short delay, and turns off follow-up requests and the generic
	 * editor's content assist auto-activation. */
	@BeforeEach
	public void setUpPreferences() {
		// A delay of 20 is short next to waits such as processEvents(300), so automatic requests
		// go out within most tests; tests that need more set it higher.
		this.store.setValue("inlineCompletion.automatic", true); //$NON-NLS-1$
		this.store.setValue("inlineCompletion.delay", 20); //$NON-NLS-1$
		// With follow-up requests off, an accept sends nothing; the follow-up tests turn them on.
		this.store.setValue("inlineCompletion.followUp", false); //$NON-NLS-1$
		// Keeps the generic editor's content assist from activating on the keys these tests type.
		this.genericEditorStore.setValue(AUTO_ACTIVATION, false);
		this.genericEditorStore.setValue(AUTO_ACTIVATION_ON_TYPE, false);
	}

	@AfterEach
	public void resetPreferences() {
		// Resets to the defaults, not to earlier values; this also undoes what tests change in
		// their bodies.
		this.store.setToDefault("inlineCompletion.automatic"); //$NON-NLS-1$
		this.store.setToDefault("inlineCompletion.delay"); //$NON-NLS-1$
		this.store.setToDefault("inlineCompletion.followUp"); //$NON-NLS-1$
		this.genericEditorStore.setToDefault(AUTO_ACTIVATION);
		this.genericEditorStore.setToDefault(AUTO_ACTIVATION_ON_TYPE);
	}

	/** Preferences of the generic editor's content assist. */
	final static String AUTO_ACTIVATION = "contentAssistant.autoActivation"; //$NON-NLS-1$
	final static String AUTO_ACTIVATION_ON_TYPE = "contentAssistant.autoActivationOnType"; //$NON-NLS-1$

	/**
	 * The plug-in's own store, read by the code under test; hence the reset after each test.
	 */
	private final IPreferenceStore store = LanguageServerPlugin.getDefault().getPreferenceStore();

	private final IPreferenceStore genericEditorStore =
			new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.eclipse.ui.genericeditor"); //$NON-NLS-1$

	//------------------------------------------------------------------------------------------
	// Arranging the server.
	//------------------------------------------------------------------------------------------

	static ServerCapabilities capabilities() {
		// Default mock capabilities plus the inline completion provider; one test opens without it
		// and registers the capability later.
		ServerCapabilities capabilities = MockLanguageServer.defaultServerCapabilities();
		capabilities.setInlineCompletionProvider(true);
		return capabilities;
	}

	static Function<InlineCompletionParams, Either<List<InlineCompletionItem>, InlineCompletionList>> items(
			InlineCompletionItem... items) {
		// Every request gets the same items, whatever its params; with no items the answer is an
		// empty list.
		return params -> Either.forLeft(List.of(items));
	}

	static InlineCompletionItem item(String text) {
		InlineCompletionItem item = new InlineCompletionItem();
		item.setInsertText(text);
		return item;
	}

	static InlineCompletionItem item(String text, int line, int startCharacter, int endCharacter) {
		InlineCompletionItem item = new InlineCompletionItem();
		item.setInsertText(text);
		// The end character is exclusive: item("console", 0, 0, 2) on "co" covers "co".
		item.setRange(new Range(new Position(line, startCharacter), new Position(line, endCharacter)));
		return item;
	}

	private static Either<List<InlineCompletionItem>, InlineCompletionList> fail() {
		// Declared with the responder's result type so that params -> fail() compiles; it always
		// throws.
		throw new ResponseErrorException(new ResponseError(ResponseErrorCode.InternalError, FAILURE, null));
	}

	/** Opens a new file with the given content in an editor, with servers that answer inline completion
	 * requests with {@code responder}. */
	private ISourceViewer open(MockLanguageServerFactory factory, String content,
			Function<InlineCompletionParams, Either<List<InlineCompletionItem>, InlineCompletionList>> responder)
			throws Exception {
		// The multi-server tests use "lsptmultils" instead and wait for two servers.
		return open(factory, "lspt", content, InlineCompletionTest::capabilities, responder); //$NON-NLS-1$
	}

	private ISourceViewer open(MockLanguageServerFactory factory, String extension, String content,
			Supplier<ServerCapabilities> capabilities,
			Function<InlineCompletionParams, Either<List<InlineCompletionItem>, InlineCompletionList>> responder)
			throws Exception {
		// Set on the factory before the file is opened, so the servers started for it answer with
		// responder.
		factory.withCapabilities(capabilities);
		factory.withConfiguration((index, server) -> server.getTextDocumentService()
			.setInlineCompletionResponder(responder));
		return openEditor(createUniqueTestFile(this.project, extension, content));
	}

	static ISourceViewer openEditor(IFile file) throws Exception {
		ISourceViewer viewer = (ISourceViewer) openTextViewer(file);
		// Waits for the controller and a matching server. Then the widget takes the focus, which
		// automatic requests need.
		waitForAndAssertCondition(TIMEOUT, () -> InlineCompletionController.get(viewer) != null);
		waitForAndAssertCondition(TIMEOUT, () -> LanguageServers.forDocument(viewer.getDocument()).anyMatching());
		viewer.getTextWidget().forceFocus();
		return viewer;
	}

	//------------------------------------------------------------------------------------------
	// Observing the editor.
	//------------------------------------------------------------------------------------------

	static InlineCompletionController controller(ISourceViewer viewer) {
		InlineCompletionController controller = InlineCompletionController.get(viewer);
		assertNotNull(controller);
		return controller;
	}

	static GhostText waitForGhost(ISourceViewer viewer) {
		waitForAndAssertCondition("ghost text shown", TIMEOUT, () -> controller(viewer).getShownGhostText() != null); //$NON-NLS-1$
		// Read again after the wait; castNonNull only satisfies null analysis.
		return castNonNull(controller(viewer).getShownGhostText());
	}

	static void waitForGhostText(ISourceViewer viewer, String text) {
		// Compares the whole remaining text, not a prefix.
		waitForAndAssertCondition("ghost text \"" + text + "\" shown", TIMEOUT, () -> { //$NON-NLS-1$ //$NON-NLS-2$
			GhostText ghost = controller(viewer).getShownGhostText();
			assertNotNull(ghost);
			assertEquals(text, ghost.text());
		});
	}

	static void waitForNoGhost(ISourceViewer viewer) {
		waitForAndAssertCondition("no ghost text", TIMEOUT, () -> controller(viewer).getShownGhostText() == null); //$NON-NLS-1$
	}

	/** Lets the UI process the replies, redraws and events that a test provoked. */
	static void processEvents(int millis) {
		DisplayHelper.sleep(UI.getDisplay(), millis);
	}

	//------------------------------------------------------------------------------------------
	// Acting on the editor.
	//------------------------------------------------------------------------------------------

	/** Moves the caret without typing anything. */
	static void setCaret(ISourceViewer viewer, int offset) {
		viewer.setSelectedRange(offset, 0);
	}

	/** Types a character through a key-down event on the text widget, and processes the events that follow. */
	static void type(ISourceViewer viewer, char character) {
		StyledText widget = viewer.getTextWidget();
		Event event = new Event();
		event.widget = widget;
		event.character = character;
		event.keyCode = character;
		widget.notifyListeners(SWT.KeyDown, event);
		// Processes events after each key, so its effects are in place before the next.
		processEvents(0);
	}

	/** Presses a key without processing the events that follow it. */
	static void press(ISourceViewer viewer, char character) {
		StyledText widget = viewer.getTextWidget();
		Event event = new Event();
		event.widget = widget;
		event.character = character;
		event.keyCode = character;
		// Unlike type, nothing is processed, so keys sent back to back act in one go.
		widget.notifyListeners(SWT.KeyDown, event);
	}

	static void type(ISourceViewer viewer, String text) {
		for (char character : text.toCharArray()) {
			type(viewer, character);
		}
	}

	static MockLanguageServer server(MockLanguageServerFactory factory) {
		return factory.getServer();
	}

	/** Makes the server hold its replies to inline completion requests until the returned future completes. */
	static CompletableFuture<Void> holdReplies(MockLanguageServerFactory factory) {
		CompletableFuture<Void> replies = new CompletableFuture<>();
		// Needs the running server, so it is called after the editor opens. The tests complete the
		// future so that no reply stays held.
		server(factory).getTextDocumentService().holdInlineCompletionsUntil(replies);
		return replies;
	}

	private static int requestCount(MockLanguageServerFactory factory) {
		// Counts every request received, held and cancelled ones included.
		return server(factory).getTextDocumentService().inlineCompletionRequests.size();
	}

	private static long inlineCancellations(MockLanguageServerFactory factory) {
		return factory.cancelledRequests("textDocument/inlineCompletion"); //$NON-NLS-1$
	}

	private static InlineCompletionParams lastRequest(MockLanguageServerFactory factory) {
		// Copied first, so the size and the last element come from one snapshot.
		List<InlineCompletionParams> requests = List.copyOf(server(factory).getTextDocumentService().inlineCompletionRequests);
		assertFalse(requests.isEmpty());
		return requests.get(requests.size() - 1);
	}

	/** Counts the errors of this plug-in in the platform log whose message contains the mock failure. */
	private static final class FailureCounter implements ILogListener, AutoCloseable {
		final AtomicInteger count = new AtomicInteger();

		FailureCounter() {
			// Registered on construction, so only failures logged from then on are counted.
			Platform.addLogListener(this);
		}

		@Override
		public void logging(IStatus status, String plugin) {
			// String.valueOf turns a null message into "null", which never contains FAILURE.
			if (status.getSeverity() == IStatus.ERROR && "org.eclipse.lsp4e".equals(status.getPlugin())
					&& String.valueOf(status.getMessage()).contains(FAILURE)) {
				this.count.incrementAndGet();
			}
		}

		@Override
		public void close() {
			Platform.removeLogListener(this);
		}
	}

	/** The client announces dynamic registration, and requests are sent only while a server has the
	 * capability registered. */
	@Test
	public void requestsAreSentOnlyWhileTheCapabilityIsRegistered(MockLanguageServerFactory factory) throws Exception {
		TextDocumentClientCapabilities textDocument = SupportedFeatures.getTextDocumentClientCapabilities();
		InlineCompletionCapabilities inlineCompletion = textDocument.getInlineCompletion();
		assertNotNull(inlineCompletion);
		// The client announces dynamic registration.
		assertEquals(Boolean.TRUE, inlineCompletion.getDynamicRegistration());

		// The default capabilities have no inline completion provider; only the registration below
		// enables requests.
		ISourceViewer viewer = open(factory, "lspt", "hello\n", MockLanguageServer::defaultServerCapabilities, //$NON-NLS-1$ //$NON-NLS-2$
				items(item(" world")));  //$NON-NLS-1$
		// The same id is used to unregister it below.
		String id = UUID.randomUUID().toString();
		server(factory).getRemoteProxy().registerCapability(new RegistrationParams(List.of(
				new Registration(id, "textDocument/inlineCompletion")))) //$NON-NLS-1$
				.get(TIMEOUT, TimeUnit.MILLISECONDS);

		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, " world"); //$NON-NLS-1$
		controller(viewer).dismiss();

		server(factory).getRemoteProxy().unregisterCapability(new UnregistrationParams(List.of(
				new Unregistration(id, "textDocument/inlineCompletion")))) //$NON-NLS-1$
				.get(TIMEOUT, TimeUnit.MILLISECONDS);
		int requests = requestCount(factory);
		controller(viewer).trigger();
		processEvents(300);
		// 300 is well past the delay; an unchanged count means the trigger sent nothing.
		assertEquals(requests, requestCount(factory));
	}

	/** Several servers each contribute their suggestions to one session. */
	@Test
	public void candidatesOfSeveralServersAreMerged(MockLanguageServerFactory factory) throws Exception {
		factory.withCapabilities(InlineCompletionTest::capabilities);
		factory.withConfiguration((index, server) -> server.getTextDocumentService()
			.setInlineCompletionResponder(items(item(" from server " + index)))); //$NON-NLS-1$
		ISourceViewer viewer = openEditor(createUniqueTestFile(this.project, "lsptmultils", "hello\n")); //$NON-NLS-1$ //$NON-NLS-2$
		// Both servers must run before the trigger, or the session could hold a single candidate.
		waitForAndAssertCondition(TIMEOUT, () -> factory.getServerCount() == 2);

		setCaret(viewer, 5);
		controller(viewer).trigger();

		waitForAndAssertCondition(TIMEOUT, () -> {
			InlineCompletionSession session = controller(viewer).getSession();
			assertNotNull(session);
			assertEquals(2, session.size());
		});
	}

	/** A server that fails is logged, and the suggestions of the other servers are still shown. */
	@Test
	public void aFailingServerDoesNotHideTheOthersSuggestions(MockLanguageServerFactory factory) throws Exception {
		factory.withCapabilities(InlineCompletionTest::capabilities);
		factory.withConfiguration((index, server) -> server.getTextDocumentService()
			.setInlineCompletionResponder(index == 0 ? params -> fail() : items(item(" from server " + index)))); //$NON-NLS-1$
		ISourceViewer viewer = openEditor(createUniqueTestFile(this.project, "lsptmultils", "hello\n")); //$NON-NLS-1$ //$NON-NLS-2$
		waitForAndAssertCondition(TIMEOUT, () -> factory.getServerCount() == 2);

		try (FailureCounter failures = new FailureCounter()) {
			setCaret(viewer, 5);
			controller(viewer).trigger();

			waitForGhostText(viewer, " from server 1"); //$NON-NLS-1$
			waitForAndAssertCondition(TIMEOUT, () -> failures.count.get() == 1);
		}
	}

	/** A server that fails again and again is logged only once. */
	@Test
	public void aFailingServerIsLoggedOnce(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", params -> fail()); //$NON-NLS-1$

		try (FailureCounter failures = new FailureCounter()) {
			setCaret(viewer, 5);
			for (int i = 1; i <= 3; i++) {
				controller(viewer).trigger();
				// A copy of i for the lambda, since i changes.
				int expected = i;
				waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == expected);
				waitForAndAssertCondition(TIMEOUT, () -> failures.count.get() == 1);
			}
			// A late second log would appear within this wait.
			processEvents(100);
			assertEquals(1, failures.count.get());
		}
	}

	/** A reply that the content was modified is not a failure. */
	@Test
	public void aReplyThatTheContentWasModifiedIsNotLogged(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", params -> { //$NON-NLS-1$
			// ContentModified with the same FAILURE message, so a log of it would be counted.
			throw new ResponseErrorException(new ResponseError(ResponseErrorCode.ContentModified,
					FAILURE, null));
		});

		try (FailureCounter failures = new FailureCounter()) {
			setCaret(viewer, 5);
			controller(viewer).trigger();

			waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == 1);
			processEvents(200);
			assertEquals(0, failures.count.get());
		}
	}

	//------------------------------------------------------------------------------------------
	// The keys.
	//------------------------------------------------------------------------------------------

	/** The cycling keys and the context that enables them are active only while a suggestion is shown. */
	@Test
	public void theCyclingKeysAndTheirContextAreActiveOnlyWhileGhostTextIsShown(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" a"), item(" b"))); //$NON-NLS-1$ //$NON-NLS-2$
		IContextService contexts = PlatformUI.getWorkbench().getService(IContextService.class);
		IBindingService bindings = PlatformUI.getWorkbench().getService(IBindingService.class);
		String next = "org.eclipse.lsp4e.inlineCompletion.next"; //$NON-NLS-1$
		String visible = "org.eclipse.lsp4e.inlineCompletion.visible"; //$NON-NLS-1$

		assertFalse(contexts.getActiveContextIds().contains(visible));
		assertEquals(0, bindings.getActiveBindingsFor(next).length);

		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, " a"); //$NON-NLS-1$
		waitForAndAssertCondition(TIMEOUT, () -> contexts.getActiveContextIds().contains(visible));
		waitForAndAssertCondition(TIMEOUT, () -> bindings.getActiveBindingsFor(next).length > 0);

		controller(viewer).dismiss();
		waitForAndAssertCondition(TIMEOUT, () -> !contexts.getActiveContextIds().contains(visible));
		waitForAndAssertCondition(TIMEOUT, () -> bindings.getActiveBindingsFor(next).length == 0);
	}

	/** The trigger is bound to M4+\ on macOS and to M3+\ elsewhere. */
	@Test
	public void triggerIsBoundToThePlatformsKey(MockLanguageServerFactory factory) throws Exception {
		open(factory, "hello\n", items(item(" world"))); //$NON-NLS-1$
		IBindingService bindings = PlatformUI.getWorkbench().getService(IBindingService.class);

		// Platform.getOS() returns "macosx" on macOS.
		boolean mac = "macosx".equals(Platform.getOS());
		// In key sequences, M4 is Control on macOS and M3 is Alt, the Option key on macOS.
		KeySequence expected = KeySequence.getInstance(mac ? "M4+\\" : "M3+\\"); //$NON-NLS-1$ //$NON-NLS-2$
		List<TriggerSequence> active = List.of(bindings.getActiveBindingsFor("org.eclipse.lsp4e.inlineCompletion.trigger")); //$NON-NLS-1$
		assertTrue(active.contains(expected), "active bindings: " + active);
		if (mac) {
			assertFalse(active.contains(KeySequence.getInstance("M3+\\")), "active bindings: " + active);
		}
	}

	/** The actions are available as commands through the handler service. */
	@Test
	public void commandsWorkThroughTheHandlerService(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" a"), item(" b"))); //$NON-NLS-1$ //$NON-NLS-2$
		setCaret(viewer, 5);
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);

		handlers.executeCommand("org.eclipse.lsp4e.inlineCompletion.trigger", null); //$NON-NLS-1$
		waitForGhostText(viewer, " a"); //$NON-NLS-1$
		assertEquals(InlineCompletionTriggerKind.Invoked, lastRequest(factory).getContext().getTriggerKind());
		handlers.executeCommand("org.eclipse.lsp4e.inlineCompletion.next", null); //$NON-NLS-1$
		waitForGhostText(viewer, " b"); //$NON-NLS-1$
		handlers.executeCommand("org.eclipse.lsp4e.inlineCompletion.previous", null); //$NON-NLS-1$
		waitForGhostText(viewer, " a"); //$NON-NLS-1$

		handlers.executeCommand("org.eclipse.lsp4e.inlineCompletion.accept", null); //$NON-NLS-1$
		// Checked without waiting: the accept command edits the document at once.
		assertEquals("hello a\n", viewer.getDocument().get()); //$NON-NLS-1$
	}

	/** An explicit trigger sends an invoked request for the caret, whose suggestion is shown after the line. */
	@Test
	public void explicitTriggerSendsAnInvokedRequestAndShowsTheGhostAtTheEndOfALine(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\nsecond line\n", items(item(" world"))); //$NON-NLS-1$
		setCaret(viewer, 5);

		controller(viewer).trigger();
		waitForGhostText(viewer, " world"); //$NON-NLS-1$

		InlineCompletionParams params = lastRequest(factory);
		assertEquals(InlineCompletionTriggerKind.Invoked, params.getContext().getTriggerKind());
		assertNull(params.getContext().getSelectedCompletionInfo());
		assertEquals(new Position(0, 5), params.getPosition());
		// Offset 5 of "hello\nsecond line\n" is the delimiter after "hello". The content mining of
		// length 1 there shows the ghost at the end of the line.
		assertEquals(List.of(new MiningSpec(Kind.CONTENT, 5, 1, " world", List.of())), //$NON-NLS-1$
				controller(viewer).getShownLayout());
	}

	/** Typing what the suggestion shows shortens it without a new request, until it is typed to its end. */
	@Test
	public void typingThroughShrinksTheGhostWithoutNewRequests(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hel\n", items(item("o world"))); //$NON-NLS-1$
		setCaret(viewer, 3);

		// Typing 'l' into "hel" sends an automatic request; "o world" is what follows the caret at
		// 4.
		type(viewer, 'l');
		waitForGhostText(viewer, "o world"); //$NON-NLS-1$
		assertEquals(InlineCompletionTriggerKind.Automatic, lastRequest(factory).getContext().getTriggerKind());

		int requests = requestCount(factory);
		// "o w" is the start of "o world", which shrinks to "orld".
		type(viewer, "o w"); //$NON-NLS-1$
		waitForGhostText(viewer, "orld"); //$NON-NLS-1$
		assertEquals(requests, requestCount(factory), "typing through must not request again");

		// Typing the suggestion to its end requests again.
		type(viewer, "orld"); //$NON-NLS-1$
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) > requests);
	}

	/** A character that does not match the suggestion dismisses it and requests again. */
	@Test
	public void aNonMatchingCharacterDismissesAndRequestsAgain(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" world"))); //$NON-NLS-1$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, " world"); //$NON-NLS-1$

		int requests = requestCount(factory);
		// Held so that the reply to the new request cannot show a ghost before waitForNoGhost
		// looks.
		CompletableFuture<Void> replies = holdReplies(factory);
		type(viewer, 'x');
		waitForNoGhost(viewer);
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) > requests);
		replies.complete(null);
	}

	/** Deleting what the suggestion replaces grows the suggestion back, instead of dismissing it. */
	@Test
	public void backspaceInsideTheReplacedRangeGrowsTheGhostBack(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "co\n", items(item("console", 0, 0, 2))); //$NON-NLS-1$ //$NON-NLS-2$
		// On "co" with the caret at 2, the item replaces offsets 0 to 2 with "console", so "nsole"
		// is shown.
		setCaret(viewer, 2);
		controller(viewer).trigger();
		waitForGhostText(viewer, "nsole"); //$NON-NLS-1$

		// After the backspace the line is "c" with the caret at 1, and "onsole" is what "console"
		// adds.
		type(viewer, '\b');
		waitForGhostText(viewer, "onsole"); //$NON-NLS-1$
	}

	//------------------------------------------------------------------------------------------
	// The keys.
	//------------------------------------------------------------------------------------------

	@Test
	public void tabAcceptsAndUndoRestores(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" world"))); //$NON-NLS-1$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, " world"); //$NON-NLS-1$
		waitForAndAssertCondition(TIMEOUT, () -> controller(viewer).isGhostPainted());

		type(viewer, '\t');
		assertEquals("hello world\n", viewer.getDocument().get()); //$NON-NLS-1$
		// 11 is the length of "hello world", the end of the accepted text.
		assertEquals(11, viewer.getSelectedRange().x);
		waitForNoGhost(viewer);

		// One undo takes back the entire accepted text, one redo brings it all back.
		ITextOperationTarget target = (ITextOperationTarget) viewer;
		target.doOperation(ITextOperationTarget.UNDO);
		assertEquals("hello\n", viewer.getDocument().get()); //$NON-NLS-1$
		target.doOperation(ITextOperationTarget.REDO);
		assertEquals("hello world\n", viewer.getDocument().get()); //$NON-NLS-1$

		processEvents(200);
		// Redo restores the text, not the ghost.
		assertNull(controller(viewer).getShownGhostText(), "no ghost text reappears after redo");
	}

	/** A Tab pressed right after another key or a caret move acts on the state that these left. */
	@Test
	public void tabRightAfterAnEditOrACaretMoveActsOnTheGhostTextOfTheNewState(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "x = \nnext\n", items(item("foo"))); //$NON-NLS-1$
		// Caret 4 is the end of "x = ".
		setCaret(viewer, 4);
		controller(viewer).trigger();
		waitForGhostText(viewer, "foo"); //$NON-NLS-1$
		waitForAndAssertCondition(TIMEOUT, () -> controller(viewer).isGhostPainted());

		// The typed character shortens the suggestion, and the Tab accepts the rest of it.
		press(viewer, 'f');
		// No events are processed between the two keys, so the Tab sees the state that the 'f'
		// left.
		press(viewer, '\t');
		// "f" was typed and "oo" accepted.
		assertEquals("x = foo\nnext\n", viewer.getDocument().get()); //$NON-NLS-1$
		processEvents(100);

		controller(viewer).trigger();
		waitForGhostText(viewer, "foo"); //$NON-NLS-1$
		waitForAndAssertCondition(TIMEOUT, () -> controller(viewer).isGhostPainted());

		// After a caret move, the Tab is inserted at the new caret.
		setCaret(viewer, 12);
		// Offset 12 is the end of "next" in "x = foo\nnext\n", where the Tab is inserted right
		// after the caret move.
		press(viewer, '\t');
		assertEquals("x = foo\nnext\t\n", viewer.getDocument().get()); //$NON-NLS-1$
	}

	/** A Tab in the indentation accepts a suggestion that does not start with a Tab. */
	@Test
	public void tabInTheIndentationAcceptsWhenIndentingWouldNotMatchTheSuggestion(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "\n", items(item("    return x;"))); //$NON-NLS-1$ //$NON-NLS-2$
		setCaret(viewer, 0);
		controller(viewer).trigger();
		waitForGhostText(viewer, "    return x;"); //$NON-NLS-1$
		waitForAndAssertCondition(TIMEOUT, () -> controller(viewer).isGhostPainted());

		type(viewer, '\t');
		// The Tab accepts everything; the indentation comes from the suggestion's spaces, not from
		// a tab.
		assertEquals("    return x;\n", viewer.getDocument().get()); //$NON-NLS-1$
	}

	/** A Tab in the indentation indents when the suggestion starts with a Tab, which shortens the suggestion. */
	@Test
	public void tabInTheIndentationIndentsWhenTheSuggestionStartsWithWhatTabInserts(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "\n", items(item("\treturn x;"))); //$NON-NLS-1$ //$NON-NLS-2$
		setCaret(viewer, 0);
		controller(viewer).trigger();
		waitForGhostText(viewer, "\treturn x;"); //$NON-NLS-1$
		waitForAndAssertCondition(TIMEOUT, () -> controller(viewer).isGhostPainted());

		type(viewer, '\t');
		// The Tab is typed as indentation and shortens the suggestion to "return x;".
		assertEquals("\t\n", viewer.getDocument().get()); //$NON-NLS-1$
		waitForGhostText(viewer, "return x;"); //$NON-NLS-1$
	}

	@Test
	public void tabWithoutGhostKeepsItsMeaning(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items()); //$NON-NLS-1$
		// Set after the editor opens; with automatic requests off and an empty answer, nothing is
		// shown.
		this.store.setValue("inlineCompletion.automatic", false); //$NON-NLS-1$
		setCaret(viewer, 5);

		type(viewer, '\t');
		assertEquals("hello\t\n", viewer.getDocument().get()); //$NON-NLS-1$
	}

	@Test
	public void escapeDismisses(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" world"))); //$NON-NLS-1$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, " world"); //$NON-NLS-1$

		type(viewer, SWT.ESC);
		waitForNoGhost(viewer);
		assertEquals("hello\n", viewer.getDocument().get()); //$NON-NLS-1$
	}

	/** Escape cancels a pending request, even though no suggestion is shown yet. */
	@Test
	public void escapeCancelsARequestAlthoughNoGhostIsShownYet(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" world"))); //$NON-NLS-1$
		// Held before the trigger, so the request stays pending.
		CompletableFuture<Void> replies = holdReplies(factory);
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == 1);

		type(viewer, SWT.ESC);
		waitForAndAssertCondition(TIMEOUT, () -> inlineCancellations(factory) == 1);
		replies.complete(null);
		processEvents(200);
		// Even the released reply shows nothing.
		assertNull(controller(viewer).getShownGhostText());
	}

	/** Dismissing cancels a pending request as well. */
	@Test
	public void theDismissCommandCancelsARequest(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" world"))); //$NON-NLS-1$
		CompletableFuture<Void> replies = holdReplies(factory);
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == 1);

		controller(viewer).dismiss();
		waitForAndAssertCondition(TIMEOUT, () -> inlineCancellations(factory) == 1);
		replies.complete(null);
		processEvents(200);
		assertNull(controller(viewer).getShownGhostText());
	}

	/** A scheduled automatic request is dropped on escape, on a caret move and when the editor loses the focus. */
	@Test
	public void noAutomaticRequestFollowsEscapeOrACaretMoveOrLosingTheFocus(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\nsecond\n", items(item(" world"))); //$NON-NLS-1$
		// A delay shorter than the wait below: a request that was not dropped would be seen.
		store.setValue("inlineCompletion.delay", 500); //$NON-NLS-1$

		setCaret(viewer, 5);
		// Each key schedules a request; Escape, the caret move to 9 and the loss of focus each
		// drop one. After two "x" at 5, "helloxx\n" is 8 characters, so 9 is inside "second".
		type(viewer, 'x');
		type(viewer, SWT.ESC);
		type(viewer, 'x');
		setCaret(viewer, 9);
		type(viewer, 'x');
		// Only the event is sent; the real focus is not moved.
		viewer.getTextWidget().notifyListeners(SWT.FocusOut, new Event());
		processEvents(700);

		// 700 is longer than the delay of 500, so any request that was not dropped would have been
		// counted.
		assertEquals(0, requestCount(factory));
	}

	/** Edits made while the editor does not have the focus request nothing. */
	@Test
	public void noAutomaticRequestsWithoutTheFocus(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" world"))); //$NON-NLS-1$
		setCaret(viewer, 5);
		viewer.getTextWidget().notifyListeners(SWT.FocusOut, new Event());

		// Edited through the document, not through a key event.
		viewer.getDocument().replace(5, 0, "!"); //$NON-NLS-1$
		processEvents(200);
		assertEquals(0, requestCount(factory));

		// With the focus back, typing requests again.
		viewer.getTextWidget().notifyListeners(SWT.FocusIn, new Event());
		type(viewer, 'x');
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == 1);
	}

	/** A document edit from a thread other than the UI thread dismisses the suggestion without errors. */
	@Test
	public void anEditFromAnotherThreadDismissesWithoutErrors(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\nsecond\n", items(item(" world"))); //$NON-NLS-1$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, " world"); //$NON-NLS-1$

		CompletableFuture<Void> replies = holdReplies(factory);
		AtomicInteger errors = new AtomicInteger();
		ILogListener listener = (status, plugin) -> {
			Throwable exception = status.getException();
			// Counts a logged exception with a stack frame in the controller or in one of its
			// nested classes, whose names share its prefix.
			if (exception != null && Arrays.stream(exception.getStackTrace())
					.anyMatch(frame -> frame.getClassName().startsWith(InlineCompletionController.class.getName()))) {
				errors.incrementAndGet();
			}
		};
		Platform.addLogListener(listener);
		try {
			IDocument document = viewer.getDocument();
			// runAsync runs the edit on the common pool, off the UI thread.
			CompletableFuture<Void> edit = CompletableFuture.runAsync(() -> {
				try {
					// Offset 12 is the end of "second", away from the caret at 5.
					document.replace(12, 0, "!"); //$NON-NLS-1$
				} catch (BadLocationException e) {
					throw new IllegalStateException(e);
				}
			});
			waitForAndAssertCondition(TIMEOUT, edit::isDone);
			// A listener that threw on the editing thread would complete the future exceptionally.
			assertFalse(edit.isCompletedExceptionally(), "a document listener threw on the editing thread");

			waitForNoGhost(viewer);
			assertEquals(0, errors.get());
		} finally {
			Platform.removeLogListener(listener);
			// Released only after the log listener is removed.
			replies.complete(null);
		}
	}

	/** Setting another document on the viewer cancels the pending request and leaves the old document alone. */
	@Test
	public void changingTheViewersDocumentCancelsTheRequest(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" world"))); //$NON-NLS-1$
		CompletableFuture<Void> replies = holdReplies(factory);
		IDocument original = viewer.getDocument();
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == 1);

		// A plain Document that the servers know nothing of.
		viewer.setDocument(new Document("other\n")); //$NON-NLS-1$
		waitForAndAssertCondition(TIMEOUT, () -> inlineCancellations(factory) == 1);
		replies.complete(null);
		processEvents(200);

		assertNull(controller(viewer).getShownGhostText());
		assertEquals("hello\n", original.get()); //$NON-NLS-1$
	}

	/** Moving the caret dismisses the suggestion, also after an earlier accept moved the caret. */
	@Test
	public void movingTheCaretDismissesAlsoAfterAnEarlierAccept(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\nhello\n", items(item(" world"))); //$NON-NLS-1$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, " world"); //$NON-NLS-1$
		controller(viewer).accept();
		assertEquals("hello world\nhello\n", viewer.getDocument().get()); //$NON-NLS-1$

		// 17 is the end of the second "hello": "hello world\n" is 12 characters.
		setCaret(viewer, 17);
		controller(viewer).trigger();
		waitForGhostText(viewer, " world"); //$NON-NLS-1$

		// Offset 3 is inside the first line.
		setCaret(viewer, 3);
		waitForNoGhost(viewer);
	}

	/** An edit away from the caret dismisses the suggestion and cancels a pending request. */
	@Test
	public void anEditAwayFromTheCaretDismissesAndCancels(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\nsecond\n", items(item(" world"))); //$NON-NLS-1$
		IDocument document = viewer.getDocument();
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, " world"); //$NON-NLS-1$

		// Offset 12 is the end of "second", away from the caret at 5.
		document.replace(12, 0, "!"); //$NON-NLS-1$
		waitForNoGhost(viewer);

		CompletableFuture<Void> replies = holdReplies(factory);
		controller(viewer).trigger();
		// The count of 2 includes the first trigger.
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == 2);

		// Offset 13 is the end of "second!".
		document.replace(13, 0, "!"); //$NON-NLS-1$
		// One cancellation: the first request had been answered.
		waitForAndAssertCondition(TIMEOUT, () -> inlineCancellations(factory) == 1);
		replies.complete(null);
		processEvents(200);
		assertNull(controller(viewer).getShownGhostText());
	}

	/** Losing the focus dismisses the suggestion and cancels a pending request. */
	@Test
	public void losingTheFocusDismissesAndCancels(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" world"))); //$NON-NLS-1$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, " world"); //$NON-NLS-1$

		viewer.getTextWidget().notifyListeners(SWT.FocusOut, new Event());
		waitForNoGhost(viewer);

		CompletableFuture<Void> replies = holdReplies(factory);
		controller(viewer).trigger();
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == 2);

		viewer.getTextWidget().notifyListeners(SWT.FocusOut, new Event());
		// Losing the focus cancels the second request, which is still held.
		waitForAndAssertCondition(TIMEOUT, () -> inlineCancellations(factory) == 1);
		replies.complete(null);
	}

	//------------------------------------------------------------------------------------------
	// Requesting automatically.
	//------------------------------------------------------------------------------------------

	/** Cycling through a single suggestion of an automatic request sends an invoked request for alternatives. */
	@Test
	public void cyclingASingleAutomaticResultRequestsAlternatives(MockLanguageServerFactory factory) throws Exception {
		// Automatic requests get one item and invoked ones get two, so two candidates prove that
		// the invoked request for alternatives was sent.
		ISourceViewer viewer = open(factory, "hel\n", params -> Either.forLeft( //$NON-NLS-1$
				params.getContext().getTriggerKind() == InlineCompletionTriggerKind.Automatic
					? List.of(item("o")) //$NON-NLS-1$
					: List.of(item("o"), item("p")))); //$NON-NLS-1$ //$NON-NLS-2$

		setCaret(viewer, 3);
		type(viewer, 'l');
		waitForGhostText(viewer, "o"); //$NON-NLS-1$

		// Cycles forward past the single automatic suggestion.
		controller(viewer).cycle(true);
		waitForAndAssertCondition(TIMEOUT, () -> {
			assertEquals(InlineCompletionTriggerKind.Invoked,
					lastRequest(factory).getContext().getTriggerKind());
			InlineCompletionSession session = controller(viewer).getSession();
			assertNotNull(session);
			assertEquals(2, session.size());
		});
	}

	/** With automatic requests switched off, typing requests nothing, but a trigger still does. */
	@Test
	public void automaticRequestsCanBeDisabled(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hel\n", items(item("o"))); //$NON-NLS-1$
		store.setValue("inlineCompletion.automatic", false); //$NON-NLS-1$
		setCaret(viewer, 3);

		type(viewer, 'l');
		processEvents(300);
		assertEquals(0, requestCount(factory));

		controller(viewer).trigger();
		waitForGhostText(viewer, "o"); //$NON-NLS-1$
	}

	/** Nothing is requested while text is selected, nor in a read-only viewer. */
	@Test
	public void noRequestWithASelectionOrInAReadOnlyViewer(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" world"))); //$NON-NLS-1$
		// Selects "hello", offsets 0 to 5, before an explicit trigger.
		viewer.setSelectedRange(0, 5);
		controller(viewer).trigger();
		// Then the viewer is made read-only with an empty selection at 5; neither trigger may ask.
		viewer.setEditable(false);
		setCaret(viewer, 5);
		controller(viewer).trigger();
		processEvents(300);

		assertEquals(0, requestCount(factory));
	}

	//------------------------------------------------------------------------------------------
	// Showing the ghost text.
	//------------------------------------------------------------------------------------------

	/** A suggestion whose range covers the closing parenthesis after the caret replaces it instead of doubling it. */
	@Test
	public void closingParenthesisAfterTheCaretIsNotDoubled(MockLanguageServerFactory factory) throws Exception {
		// In "print()", the range from 6 to 7 is ")". The insert text ends with ")", so only
		// "\"hi\"" is shown, and the accept replaces the old ")".
		ISourceViewer viewer = open(factory, "print()\n", //$NON-NLS-1$
				items(item("\"hi\")", 0, 6, 7))); //$NON-NLS-1$
		setCaret(viewer, 6);
		controller(viewer).trigger();
		waitForGhostText(viewer, "\"hi\""); //$NON-NLS-1$

		controller(viewer).accept();
		assertEquals("print(\"hi\")\n", viewer.getDocument().get()); //$NON-NLS-1$
	}

	@Test
	public void multiLineGhostContinuesAboveTheNextLineAndIsInsertedAsIs(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "def f():\nx\n", items(item("\n    return\t1"))); //$NON-NLS-1$
		setCaret(viewer, 8); // at the end of "def f():"

		controller(viewer).trigger();
		waitForGhost(viewer);
		List<MiningSpec> layout = controller(viewer).getShownLayout();
		assertEquals(1, layout.size());
		// a header above the next line, whose drawn rows show no Tab:
		assertEquals(Kind.HEADER, layout.get(0).kind());
		// 9 is the start of "x", the line that the suggestion continues above.
		assertEquals(9, layout.get(0).offset());
		// Nothing of the suggestion sits on the caret's line, so the first row is empty.
		assertEquals("", layout.get(0).firstRow());
		assertFalse(layout.get(0).rows().get(0).contains("\t"), //$NON-NLS-1$
				"drawn: " + layout.get(0).rows());

		// What the server sent is inserted as it is:
		controller(viewer).accept();
		// The tab, drawn expanded, is inserted as a tab.
		assertEquals("def f():\n    return\t1\nx\n", viewer.getDocument().get()); //$NON-NLS-1$
	}

	//------------------------------------------------------------------------------------------
	// The text ahead of what is being typed moves below the suggestions.
	//------------------------------------------------------------------------------------------

	/** Whether the characters in the given range are hidden by a zero-width glyph metric. */
	private static void assertHidden(ISourceViewer viewer, int offset, int length, boolean expected) {
		// A character counts as hidden only with a zero-width glyph metric; no style or no metrics
		// means it is shown.
		for (int i = offset; i < offset + length; i++) {
			StyleRange style = viewer.getTextWidget().getStyleRangeAtOffset(i);
			assertEquals(expected, style != null && style.metrics != null && style.metrics.width == 0,
					"hidden at " + i + ", metrics: " //$NON-NLS-1$ //$NON-NLS-2$
							+ (style == null ? "no style" : style.metrics)); //$NON-NLS-1$
		}
	}

	/** The rest of the line after the caret is hidden where it is and drawn after the last row of the
	 * suggestion, and shown again where it is once the suggestion is accepted. */
	@Test
	public void multiLineGhostInTheMiddleOfALineShowsWhereTheRestOfTheLineMoves(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "call(arg)\nnext\n", items(item("x,\n  y, "))); //$NON-NLS-1$ //$NON-NLS-2$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhost(viewer);

		// In "call(arg)\n", offset 9 is the delimiter after the line, where "x," is shown. Offset
		// 10 starts "next"; above it, "  y, " is shown followed by the moved "arg)".
		assertEquals(List.of(
				new MiningSpec(Kind.CONTENT, 9, 1, "x,", List.of()), //$NON-NLS-1$
				GhostTextModelTest.movedSpec(Kind.HEADER, 10, 1, "", List.of("  y, arg)"), 4)), //$NON-NLS-1$ //$NON-NLS-2$
				controller(viewer).getShownLayout());

		// The moved text is hidden, and the caret stays right before the ghost text.
		waitForAndAssertCondition(TIMEOUT, () -> assertHidden(viewer, 5, 4, true));
		assertHidden(viewer, 0, 5, false);
		StyledText widget = viewer.getTextWidget();
		// "arg)" takes no width, so offset 9 is drawn where offset 5 is.
		assertEquals(widget.getLocationAtOffset(5).x, widget.getLocationAtOffset(9).x,
				"the caret stays right before the ghost text");

		controller(viewer).accept();
		assertEquals("call(x,\n  y, arg)\nnext\n", viewer.getDocument().get()); //$NON-NLS-1$
		// After the accept, "arg)" starts at 13: "call(x,\n" is 8 characters and "  y, " is 5
		// more.
		waitForAndAssertCondition(TIMEOUT, () -> assertHidden(viewer, 13, 4, false));
	}

	/** The hidden text follows what is typed through, and is shown again when the suggestion goes away. */
	@Test
	public void theHiddenTextFollowsTypingThroughAndComesBackWithoutTheGhostText(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "call(arg)\nnext\n", items(item("x,\n  y, "))); //$NON-NLS-1$ //$NON-NLS-2$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForAndAssertCondition(TIMEOUT, () -> assertHidden(viewer, 5, 4, true));

		// One character in: the suggestion still matches, and the hidden text moves by one ...
		type(viewer, 'x');
		// The typed "x" matches the suggestion's start, so the hidden "arg)" now spans 6 to 9, and
		// offset 5 holds the shown "x".
		waitForGhostText(viewer, ",\n  y, "); //$NON-NLS-1$
		assertEquals(List.of("  y, arg)"), controller(viewer).getShownLayout().get(1).rows()); //$NON-NLS-1$
		waitForAndAssertCondition(TIMEOUT, () -> assertHidden(viewer, 6, 4, true));
		assertHidden(viewer, 5, 1, false);

		// ... and comes back when the suggestion goes away.
		type(viewer, SWT.ESC);
		waitForNoGhost(viewer);
		waitForAndAssertCondition(TIMEOUT, () -> assertHidden(viewer, 6, 4, false));

		// A new suggestion hides it again, and undoing its accept shows it again:
		controller(viewer).trigger();
		waitForAndAssertCondition(TIMEOUT, () -> assertHidden(viewer, 6, 4, true));
		controller(viewer).accept();
		((ITextOperationTarget) viewer).doOperation(ITextOperationTarget.UNDO);
		// The undo takes back only the accepted text; the "x" typed before it stays.
		assertEquals("call(xarg)\nnext\n", viewer.getDocument().get()); //$NON-NLS-1$
		waitForAndAssertCondition(TIMEOUT, () -> assertHidden(viewer, 6, 4, false));
	}

	/** Moved text that a text presentation listener makes visible again is hidden again once that style
	 * is gone, however many repaints it lasted. */
	@Test
	public void movedTextShownAgainByJFaceIsHiddenAgainHoweverLongTheCoveringStyleLasts(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "call(arg)\nnext\n", items(item("x,\n  y, "))); //$NON-NLS-1$ //$NON-NLS-2$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForAndAssertCondition(TIMEOUT, () -> controller(viewer).isGhostPainted());
		waitForAndAssertCondition(TIMEOUT, () -> assertHidden(viewer, 5, 4, true));
		StyledText widget = viewer.getTextWidget();

		// A presentation listener that gives the first moved character a width of its own:
		ITextPresentationListener covering = presentation -> {
			// Gives offset 5, the "a" of "arg)", a width of 20 over the zero width that hides it.
			StyleRange style = new StyleRange(5, 1, null, null);
			style.metrics = new GlyphMetrics(0, 0, 20);
			presentation.mergeStyleRange(style);
		};
		ITextViewerExtension4 extension = (ITextViewerExtension4) viewer;
		extension.addTextPresentationListener(covering);
		try {
			// Five rounds of invalidation, redraw and a 100 ms wait keep the covering style in
			// place over many repaints.
			for (int i = 0; i < 5; i++) {
				((ITextViewerExtension2) viewer).invalidateTextPresentation(5, 1);
				widget.redraw();
				processEvents(100);
			}
			// While the listener is installed, its width wins.
			assertEquals(20, widget.getStyleRangeAtOffset(5).metrics.width);
		} finally {
			extension.removeTextPresentationListener(covering);
		}

		// Once that style is removed, the moved text is hidden again:
		StyleRange style = widget.getStyleRangeAtOffset(5);
		// Clearing the metrics on the widget's range stands for the covering style going away.
		style.metrics = null;
		widget.setStyleRange(style);
		waitForAndAssertCondition(TIMEOUT, () -> assertHidden(viewer, 5, 4, true));
	}

	/** The moved text is drawn with the editor's colors and font styles, and without the metrics that hide it. */
	@Test
	public void theMovedTextIsDrawnInTheEditorsStyle(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "call(arg + 1)\nnext\n", items(item("x,\n  y, "))); //$NON-NLS-1$ //$NON-NLS-2$
		StyledText widget = viewer.getTextWidget();
		Color foreground = new Color(0x00, 0x00, 0xA0);
		Color keyword = new Color(0xC8, 0x00, 0x00);
		widget.setForeground(foreground);
		// "arg" is styled in bold and in the color of a keyword:
		((ITextViewerExtension4) viewer).addTextPresentationListener(
				presentation -> presentation.mergeStyleRange(new StyleRange(5, 3, keyword, null, SWT.BOLD)));
		((ITextViewerExtension2) viewer).invalidateTextPresentation(0, viewer.getDocument().getLength());

		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhost(viewer);
		waitForAndAssertCondition(TIMEOUT, () -> controller(viewer).isGhostPainted());

		List<TextStyle> styles = controller(viewer).getMovedTextStyles();
		// "arg + 1)" is the rest of the line after caret 5: 8 characters, one style each.
		assertEquals("arg + 1)".length(), styles.size()); //$NON-NLS-1$
		for (int i = 0; i < styles.size(); i++) {
			TextStyle style = styles.get(i);
			// The first three characters are "arg", which the listener styled.
			boolean isKeyword = i < 3;
			assertEquals(isKeyword ? keyword : foreground, style.foreground, "foreground at " + i);
			assertNull(style.background, "background at " + i);
			assertNull(style.metrics, "hidden where it is, not where it is drawn: " + i);
			// Only the bold bit is compared, since the style is carried by the font.
			assertEquals(isKeyword ? SWT.BOLD : 0, style.font.getFontData()[0].getStyle() & SWT.BOLD,
					"font style at " + i);
			assertEquals(widget.getFont().getFontData()[0].getHeight(),
					style.font.getFontData()[0].getHeight());
		}
	}

	/** The space reserved for the ghost text and the style of the moved text follow font changes. */
	@Test
	public void ghostTextFollowsFontChanges(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "call(arg)\nnext\n", items(item("xxxxxxxx,\n  y, "))); //$NON-NLS-1$ //$NON-NLS-2$
		StyledText widget = viewer.getTextWidget();
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhost(viewer);
		waitForAndAssertCondition(TIMEOUT, () -> controller(viewer).isGhostPainted());
		Font original = widget.getFont();
		FontData data = original.getFontData()[0];
		// The font is twice the height, so the room reserved must grow.
		Font bigger = new Font(widget.getDisplay(), data.getName(), data.getHeight() * 2, SWT.NORMAL);
		try {
			widget.setFont(bigger);
			GC gc = new GC(widget);
			int labelWidth;
			try {
				gc.setFont(bigger);
				// The first row, "xxxxxxxx,", measured in the bigger font, is the least room the
				// ghost needs.
				labelWidth = gc.stringExtent("xxxxxxxx,").x; //$NON-NLS-1$
			} finally {
				gc.dispose();
			}
			waitForAndAssertCondition(TIMEOUT, () -> {
				// Offset 9 is the delimiter after "call(arg)", whose glyph metrics reserve the
				// room for the first row.
				StyleRange delimiter = widget.getStyleRangeAtOffset(9);
				assertNotNull(delimiter);
				assertNotNull(delimiter.metrics);
				assertTrue(delimiter.metrics.width >= labelWidth,
						delimiter.metrics.width + " < " + labelWidth);
			});
			// and the moved text is drawn in the new font:
			for (TextStyle style : controller(viewer).getMovedTextStyles()) {
				assertEquals(bigger, style.font);
			}
		} finally {
			// The original font is restored before the bigger one is disposed, so the widget never
			// holds a disposed font.
			widget.setFont(original);
			bigger.dispose();
		}
	}

	/** Tabs in the drawn rows are expanded with the editor's current tab width. */
	@Test
	public void ghostTextFollowsTabWidthChanges(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "a\nb\n", items(item("x\n\ty"))); //$NON-NLS-1$ //$NON-NLS-2$
		StyledText widget = viewer.getTextWidget();
		// The tab width is saved and restored in the finally, so later tests see the old width.
		int tabs = widget.getTabs();
		try {
			widget.setTabs(4);
			setCaret(viewer, 1);
			controller(viewer).trigger();
			waitForGhost(viewer);
			waitForAndAssertCondition(TIMEOUT, () -> {
				// With a tab width of 4, "\ty" is drawn as four spaces and "y"; layout entry 1 is
				// the row below the caret line.
				assertEquals(List.of("    y"), //$NON-NLS-1$
						controller(viewer).getShownLayout().get(1).rows());
			});

			widget.setTabs(8);
			waitForAndAssertCondition(TIMEOUT, () -> {
				assertEquals(List.of("        y"), //$NON-NLS-1$
						controller(viewer).getShownLayout().get(1).rows());
			});
		} finally {
			widget.setTabs(tabs);
		}
	}

	//------------------------------------------------------------------------------------------
	// Word wrap.
	//------------------------------------------------------------------------------------------

	/** The offsets at which the editor starts a new visual line within the given document line. */
	private static List<Integer> visualLineStarts(ISourceViewer viewer, int line) throws Exception {
		StyledText widget = viewer.getTextWidget();
		IDocument doc = viewer.getDocument();
		List<Integer> starts = new ArrayList<>();
		// -1 is never a valid top, so the line's first offset is always recorded.
		int y = -1;
		// The line length includes the delimiter, so its offset is checked too.
		for (int offset = doc.getLineOffset(line); offset < doc.getLineOffset(line) + doc.getLineLength(line); offset++) {
			// The y of a single character's bounds tells which visual line it is on.
			int top = widget.getTextBounds(offset, offset).y;
			if (top != y) {
				starts.add(offset);
				y = top;
			}
		}
		return starts;
	}

	/** The rows drawn for the shown layout, leaving out empty first rows. */
	private static List<String> previewRows(ISourceViewer viewer) {
		List<String> rows = new ArrayList<>();
		for (MiningSpec spec : controller(viewer).getShownLayout()) {
			// A suggestion that starts below the caret line has an empty first row, which is not
			// drawn.
			if (!spec.firstRow().isEmpty()) {
				rows.add(spec.firstRow());
			}
			rows.addAll(spec.rows());
		}
		return rows;
	}

	/** With word wrap, the ghost text wraps where the editor will wrap it once inserted, and follows
	 * changes of word wrap and of the font. */
	@Test
	public void withWordWrapGhostTextWrapsWhereTheEditorWill(MockLanguageServerFactory factory) throws Exception {
		// 60 times "word" with 59 spaces gives 299 characters.
		String words = String.join(" ", Collections.nCopies(60, "word")); //$NON-NLS-1$ //$NON-NLS-2$
		ISourceViewer viewer = open(factory, "x = \nnext\n", items(item(words))); //$NON-NLS-1$
		StyledText widget = viewer.getTextWidget();
		widget.setWordWrap(true);
		try {
			setCaret(viewer, 4);
			controller(viewer).trigger();
			waitForGhostText(viewer, words);
			waitForAndAssertCondition(TIMEOUT, () -> assertTrue(previewRows(viewer).size() > 1,
					"wrapped: " + previewRows(viewer)));
			// Joining the rows gives back the whole text, so wrapping neither drops nor adds
			// characters.
			assertEquals(words, String.join("", previewRows(viewer)));

			// Without word wrap it is one row:
			widget.setWordWrap(false);
			waitForAndAssertCondition(TIMEOUT, () -> assertEquals(List.of(words), previewRows(viewer)));

			// Back on, it wraps again:
			widget.setWordWrap(true);
			waitForAndAssertCondition(TIMEOUT, () -> assertTrue(previewRows(viewer).size() > 1));
			processEvents(200);
			// These rows, taken after the events settle, are the ones compared after the font
			// change.
			List<String> rows = previewRows(viewer);

			// A bigger font wraps into more rows:
			Font original = widget.getFont();
			FontData data = original.getFontData()[0];
			Font bigger = new Font(widget.getDisplay(), data.getName(), data.getHeight() * 2, SWT.NORMAL);
			try {
				widget.setFont(bigger);
				waitForAndAssertCondition(TIMEOUT, () -> assertTrue(previewRows(viewer).size() > rows.size(),
						previewRows(viewer) + " after " + rows));
			} finally {
				widget.setFont(original);
				// Back in the old font, the rows must be the same as before.
				waitForAndAssertCondition(TIMEOUT, () -> assertEquals(rows, previewRows(viewer)));
				bigger.dispose();
			}

			// Once accepted, the editor starts its visual lines where the rows started:
			List<String> shown = previewRows(viewer);
			controller(viewer).accept();
			// Example: rows r0, r1 and r2 give starts 0, 4 + |r0| and 4 + |r0| + |r1|; the first
			// visual line holds "x = " and r0.
			ArrayList<Integer> expected = new ArrayList<>(List.of(0));
			int offset = "x = ".length(); //$NON-NLS-1$
			// The last row starts no further visual line.
			for (String row : shown.subList(0, shown.size() - 1)) {
				offset += row.length();
				expected.add(offset);
			}
			assertEquals(expected, visualLineStarts(viewer, 0));
		} finally {
			widget.setWordWrap(false);
		}
	}

	/** With word wrap, the rest of the line moves after the ghost text when the first line of the suggestion
	 * wraps, and the rows match the editor's visual lines once accepted. */
	@Test
	public void withWordWrapTheRestOfTheLineMovesWhenTheFirstLineGoesOnBelow(MockLanguageServerFactory factory) throws Exception {
		String words = String.join(" ", Collections.nCopies(60, "word")); //$NON-NLS-1$ //$NON-NLS-2$
		ISourceViewer viewer = open(factory, "call(arg)\nnext\n", items(item(words))); //$NON-NLS-1$
		StyledText widget = viewer.getTextWidget();
		try {
			setCaret(viewer, 5);
			controller(viewer).trigger();
			waitForGhostText(viewer, words);
			waitForAndAssertCondition(TIMEOUT, () -> controller(viewer).isGhostPainted());
			// Without word wrap, a single-line suggestion leaves "arg)" where it is.
			assertHidden(viewer, 5, 4, false);

			widget.setWordWrap(true);
			waitForAndAssertCondition(TIMEOUT, () -> assertHidden(viewer, 5, 4, true));
			processEvents(200);

			List<String> rows = previewRows(viewer);
			// With word wrap, the rows end with the moved "arg)".
			assertEquals(words + "arg)", String.join("", rows)); //$NON-NLS-1$ //$NON-NLS-2$

			controller(viewer).accept();
			// After the accept, nothing of the inserted text or of "arg)" stays hidden.
			waitForAndAssertCondition(TIMEOUT, () -> assertHidden(viewer, 5, words.length() + 4, false));
			ArrayList<Integer> expected = new ArrayList<>(List.of(0));
			// The first row is drawn after the 5 characters of "call(".
			int offset = "call(".length(); //$NON-NLS-1$
			for (String row : rows.subList(0, rows.size() - 1)) {
				offset += row.length();
				expected.add(offset);
			}
			assertEquals(expected, visualLineStarts(viewer, 0));
		} finally {
			widget.setWordWrap(false);
		}
	}

	//------------------------------------------------------------------------------------------
	// Other circumstances.
	//------------------------------------------------------------------------------------------

	/** A suggestion of many lines is inserted whole. */
	@Test
	public void hugeSuggestionIsInsertedWhole(MockLanguageServerFactory factory) throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= 60; i++) {
			text.append("\nline ").append(i); //$NON-NLS-1$
		}
		ISourceViewer viewer = open(factory, "x\ny\n", items(item(text.toString()))); //$NON-NLS-1$
		setCaret(viewer, 1);
		controller(viewer).trigger();
		waitForGhost(viewer);

		controller(viewer).accept();
		assertEquals("x" + text + "\ny\n", viewer.getDocument().get()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Rows below the document's last line get room through the bottom margin, which is restored on dismiss. */
	@Test
	public void endOfDocumentReservesRoomBelowTheLastLine(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "abc", items(item("x\ny\nz"))); //$NON-NLS-1$ //$NON-NLS-2$
		int margin = viewer.getTextWidget().getBottomMargin();
		setCaret(viewer, 3);
		controller(viewer).trigger();
		waitForGhost(viewer);

		// "abc" has nothing after it, so the whole suggestion is END_OF_DOCUMENT at offset 3 with
		// length 0: "x" on the last line, "y" and "z" below it.
		assertEquals(List.of(new MiningSpec(Kind.END_OF_DOCUMENT, 3, 0, "x", List.of("y", "z"))), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				controller(viewer).getShownLayout());
		assertTrue(viewer.getTextWidget().getBottomMargin() > margin);

		controller(viewer).dismiss();
		// The margin goes back to exactly its value before the ghost.
		assertEquals(margin, viewer.getTextWidget().getBottomMargin());
	}

	/** Ghost text below the last line, out of the visible area, does not keep the widget repainting. */
	@Test
	public void endOfDocumentGhostTextBelowTheVisibleAreaIsNotRepaintedWithoutEnd(MockLanguageServerFactory factory) throws Exception {
		StringBuilder content = new StringBuilder();
		for (int i = 0; i < 200; i++) {
			content.append("line ").append(i).append('\n'); //$NON-NLS-1$
		}
		content.append("abc"); //$NON-NLS-1$
		ISourceViewer viewer = open(factory, content.toString(),
				items(item("x" + "\nmore".repeat(20)))); //$NON-NLS-1$ //$NON-NLS-2$
		// The document ends with "abc" and no delimiter, so this is the very end, where the
		// ghost's 21 lines go below the last line.
		int end = viewer.getDocument().getLength();
		setCaret(viewer, end);
		viewer.revealRange(end, 0);

		controller(viewer).trigger();
		waitForGhost(viewer);
		waitForAndAssertCondition(TIMEOUT, () -> controller(viewer).isGhostPainted());
		// Lets the repaints caused by showing the ghost finish before counting.
		processEvents(300);

		AtomicInteger paints = new AtomicInteger();
		Listener counter = event -> paints.incrementAndGet();
		viewer.getTextWidget().addListener(SWT.Paint, counter);
		try {
			processEvents(500);
		} finally {
			viewer.getTextWidget().removeListener(SWT.Paint, counter);
		}
		// A few paints may still come; a bound of 10 over 500 ms only fails on steady repainting.
		assertTrue(paints.get() < 10, "paints while nothing changes: " + paints.get());
	}

	@Test
	public void emptyDocument(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "", items(item("first line"))); //$NON-NLS-1$ //$NON-NLS-2$
		setCaret(viewer, 0);
		controller(viewer).trigger();
		waitForGhostText(viewer, "first line"); //$NON-NLS-1$
		waitForAndAssertCondition(TIMEOUT, () -> controller(viewer).isGhostPainted());

		controller(viewer).accept();
		assertEquals("first line", viewer.getDocument().get()); //$NON-NLS-1$
	}

	/** A snippet is previewed expanded, and accepting it inserts it in linked mode. */
	@Test
	public void snippetsArePreviewedExpandedAndAcceptedInLinkedMode(MockLanguageServerFactory factory) throws Exception {
		InlineCompletionItem snippet = new InlineCompletionItem();
		// The preview expands the placeholders to their defaults: "foo(a, b)".
		snippet.setInsertText(new StringValue("snippet", "foo(${1:a}, ${2:b})$0")); //$NON-NLS-1$
		ISourceViewer viewer = open(factory, "\n", items(snippet)); //$NON-NLS-1$
		setCaret(viewer, 0);
		controller(viewer).trigger();
		waitForGhostText(viewer, "foo(a, b)"); //$NON-NLS-1$

		controller(viewer).accept();
		IDocument document = viewer.getDocument();
		assertEquals("foo(a, b)\n", document.get()); //$NON-NLS-1$
		assertTrue(LinkedModeModel.hasInstalledModel(document));
		// (4, 1) selects "a", the first placeholder, at offset 4 right after "foo(".
		assertEquals(new Point(4, 1), viewer.getSelectedRange());

		// Typing replaces the selected placeholder ...
		int requests = requestCount(factory);
		type(viewer, 'z');
		processEvents(300);
		assertEquals("foo(z, b)\n", document.get()); //$NON-NLS-1$
		// ... and requests nothing.
		assertEquals(requests, requestCount(factory));
	}

	/** Snippet variables are previewed resolved, as they are inserted. */
	@Test
	public void snippetVariablesArePreviewedAsTheyAreInserted(MockLanguageServerFactory factory) throws Exception {
		InlineCompletionItem snippet = new InlineCompletionItem();
		// The variable resolves to the file's base name. Test files are unique, so no value is
		// asserted, only that something was put in.
		snippet.setInsertText(new StringValue("snippet", "class ${TM_FILENAME_BASE}")); //$NON-NLS-1$
		ISourceViewer viewer = open(factory, "\n", items(snippet)); //$NON-NLS-1$
		setCaret(viewer, 0);
		controller(viewer).trigger();
		GhostText ghost = waitForGhost(viewer);
		assertNotEquals("class ", ghost.text(), "the variable was not resolved");

		controller(viewer).accept();
		assertEquals(ghost.text() + "\n", viewer.getDocument().get()); //$NON-NLS-1$
	}

	/** The command of an item is executed after the item is accepted. */
	@Test
	public void commandIsExecutedAfterAccept(MockLanguageServerFactory factory) throws Exception {
		InlineCompletionItem withCommand = item(" world"); //$NON-NLS-1$
		withCommand.setCommand(new Command("after", "mock.command", List.of("arg"))); //$NON-NLS-1$ //$NON-NLS-2$
		ISourceViewer viewer = open(factory, "hello\n", items(withCommand)); //$NON-NLS-1$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhost(viewer);

		controller(viewer).accept();
		// Waits up to TIMEOUT for the command that the mock server received.
		ExecuteCommandParams executed = server(factory).getWorkspaceService()
				.getExecutedCommand().get(TIMEOUT, TimeUnit.MILLISECONDS);
		assertEquals("mock.command", executed.getCommand()); //$NON-NLS-1$
		assertEquals("hello world\n", viewer.getDocument().get()); //$NON-NLS-1$
	}

	/** Accepting does not trigger an automatic request. */
	@Test
	public void acceptedTextIsNotTreatedAsTyping(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" world"))); //$NON-NLS-1$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhost(viewer);
		// Taken after the trigger's reply, so any request caused by the accept would raise it.
		int requests = requestCount(factory);

		controller(viewer).accept();
		processEvents(300);
		assertEquals(requests, requestCount(factory), "accepting must not trigger an automatic request");
	}

	/** A reply that no longer fits what was typed is dropped, and an invoked request is sent for the new
	 * caret position, without cancelling the first one. */
	@Test
	public void typingThatDoesNotFitDropsTheReplyAndAsksAgain(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" world"))); //$NON-NLS-1$
		CompletableFuture<Void> replies = holdReplies(factory);
		// Automatic requests are turned off after the editor opens, so the second request can only
		// come from the dropped reply, not from typing.
		store.setValue("inlineCompletion.automatic", false); //$NON-NLS-1$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == 1);

		type(viewer, '!');
		// The reply for offset 5 arrives after "!" was typed, so " world" no longer fits at caret
		// 6.
		replies.complete(null);
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == 2);
		assertEquals(InlineCompletionTriggerKind.Invoked, lastRequest(factory).getContext().getTriggerKind());
		// 0:6 is right after "hello!".
		assertEquals(new Position(0, 6), lastRequest(factory).getPosition());
		GhostText ghost = waitForGhost(viewer);
		assertEquals(6, ghost.anchor());
		assertEquals(0, inlineCancellations(factory), "typing does not cancel the request");
	}

	/** Typing that fits the suggestions keeps the pending request, whose reply is shown shortened by what was typed. */
	@Test
	public void typingThatFitsKeepsTheRequestAndShowsItsReplyShortened(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" world"), item(" wide"))); //$NON-NLS-1$
		CompletableFuture<Void> replies = holdReplies(factory);
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == 1);

		// " w" matches the start of both " world" and " wide", so the pending request is kept.
		type(viewer, " w"); //$NON-NLS-1$
		processEvents(100);
		assertEquals(1, requestCount(factory));

		replies.complete(null);
		// " world" less the typed " w" is "orld"; " wide" less " w" is "ide".
		waitForGhostText(viewer, "orld"); //$NON-NLS-1$

		// The other suggestion is shortened as well.
		controller(viewer).cycle(true);
		waitForGhostText(viewer, "ide"); //$NON-NLS-1$

		assertEquals(1, requestCount(factory), "one request at a time");
		assertEquals(0, inlineCancellations(factory));
	}

	/** Moving the caret cancels the pending request. */
	@Test
	public void movingTheCaretCancelsTheRequest(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\nsecond\n", items(item(" world"))); //$NON-NLS-1$
		CompletableFuture<Void> replies = holdReplies(factory);
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == 1);

		// Offset 8 is inside "second", away from the caret of the request.
		setCaret(viewer, 8);
		waitForAndAssertCondition(TIMEOUT, () -> inlineCancellations(factory) == 1);
		replies.complete(null);
		processEvents(200);
		assertNull(controller(viewer).getShownGhostText());
	}

	/** An explicit trigger while a request is unanswered cancels it and sends a new one. */
	@Test
	public void anExplicitRequestReplacesOneTheServerDoesNotAnswer(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" world"))); //$NON-NLS-1$
		CompletableFuture<Void> replies = holdReplies(factory);
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == 1);

		// The second trigger comes while the first request is still held.
		controller(viewer).trigger();
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == 2);
		waitForAndAssertCondition(TIMEOUT, () -> inlineCancellations(factory) == 1);
		replies.complete(null);
	}

	/** A pending request holds back automatic requests only until it is older than the stale request timeout. */
	@Test
	public void aRequestTheServerDoesNotAnswerStopsHoldingBackAutomaticRequests(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" world"))); //$NON-NLS-1$
		CompletableFuture<Void> replies = holdReplies(factory);
		setCaret(viewer, 5);
		// With the delay of 20 set before each test, this key sends request 1, whose reply is
		// held.
		type(viewer, 'x');
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == 1);

		type(viewer, 'x');
		processEvents(100);
		// The held request is still younger than the stale request timeout, so it holds back the
		// next one.
		assertEquals(1, requestCount(factory), "held back while the request is young");

		// A timeout of zero makes the pending request stale at once.
		controller(viewer).setStaleRequestTimeout(0);
		type(viewer, 'x');
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == 2);
		replies.complete(null);
	}

	/** Typing faster than the request delay sends a single request. */
	@Test
	public void typingFasterThanTheRequestDelaySendsOneRequest(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "x\n", items(item(" world"))); //$NON-NLS-1$
		// Each character is typed with a zero wait, far under the delay of 1000, so only one
		// request goes out.
		store.setValue("inlineCompletion.delay", 1000); //$NON-NLS-1$
		setCaret(viewer, 1);
		type(viewer, " we say hello wo"); //$NON-NLS-1$

		waitForGhost(viewer);
		assertEquals(1, requestCount(factory));
	}

	/** Closing the editor cancels the pending request, and its late reply logs no error. */
	@Test
	public void closingTheEditorDuringARequestIsHarmless(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" world"))); //$NON-NLS-1$
		CompletableFuture<Void> replies = holdReplies(factory);
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == 1);

		AtomicInteger errors = new AtomicInteger();
		ILogListener listener = (status, plugin) -> {
			// Counts every error, not only those of this plug-in.
			if (status.getSeverity() == IStatus.ERROR) {
				errors.incrementAndGet();
			}
		};
		Platform.addLogListener(listener);
		try {
			TestUtils.closeEditor(TestUtils.getActiveEditor(), false);
			waitForAndAssertCondition(TIMEOUT, () -> inlineCancellations(factory) == 1);

			replies.complete(null);
			processEvents(200);
			assertEquals(0, errors.get());
			// Once the editor is closed, the viewer no longer has a controller.
			assertNull(InlineCompletionController.get(viewer));
		} finally {
			Platform.removeLogListener(listener);
		}
	}

	//------------------------------------------------------------------------------------------
	// Other inline content, and the code minings.
	//------------------------------------------------------------------------------------------

	/** An inlay hint at the caret is left out while a suggestion is shown, and comes back afterwards. */
	@Test
	public void inlayHintAtTheCaretMakesRoomForTheGhost(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "lspt", "hello\n", () -> { //$NON-NLS-1$ //$NON-NLS-2$
			ServerCapabilities capabilities = capabilities();
			capabilities.setInlayHintProvider(true);
			return capabilities;
		}, items(item(" world"))); //$NON-NLS-1$
		server(factory).getTextDocumentService()
				.setInlayHints(List.of(new InlayHint(new Position(0, 5), Either.forLeft(": hint")))); //$NON-NLS-1$
		InlayHintProvider inlayHints = new InlayHintProvider();
		assertEquals(1, minings(inlayHints, viewer).size());

		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhost(viewer);
		// Position 0:5 is the caret, where the ghost starts.
		assertEquals(0, minings(inlayHints, viewer).size(), "the hint at the caret is left out");

		// Dismissed, the hint comes back.
		controller(viewer).dismiss();
		assertEquals(1, minings(inlayHints, viewer).size(), "the hint comes back");
	}

	/** Inlay hints in the text moved below the suggestion are left out while it is shown. */
	@Test
	public void inlayHintsInTheTextMovedBelowTheGhostAreLeftOut(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "lspt", "call(a, b)\n", () -> { //$NON-NLS-1$ //$NON-NLS-2$
			ServerCapabilities capabilities = capabilities();
			capabilities.setInlayHintProvider(true);
			return capabilities;
		}, items(item("x,\n  y, "))); //$NON-NLS-1$
		// In "call(a, b)", offsets 5 and 8 are "a" and "b", both inside "a, b)", the text moved
		// below the suggestion.
		server(factory).getTextDocumentService().setInlayHints(List.of(
				new InlayHint(new Position(0, 5), Either.forLeft("p:")), //$NON-NLS-1$
				new InlayHint(new Position(0, 8), Either.forLeft("q:")))); //$NON-NLS-1$
		InlayHintProvider inlayHints = new InlayHintProvider();
		assertEquals(2, minings(inlayHints, viewer).size());

		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhost(viewer);
		assertEquals(0, minings(inlayHints, viewer).size(), "the hints in the moved text are left out");

		controller(viewer).dismiss();
		assertEquals(2, minings(inlayHints, viewer).size(), "the hints come back");
	}

	/** An inlay hint at the caret is left out also when the suggestion continues below the last line. */
	@Test
	public void inlayHintAtTheCaretMakesRoomAlsoWhenTheGhostContinuesBelowTheLastLine(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "lspt", "hello\n", () -> { //$NON-NLS-1$ //$NON-NLS-2$
			ServerCapabilities capabilities = capabilities();
			capabilities.setInlayHintProvider(true);
			return capabilities;
		}, items(item("x\ny"))); //$NON-NLS-1$
		server(factory).getTextDocumentService()
				.setInlayHints(List.of(new InlayHint(new Position(0, 5), Either.forLeft(": hint")))); //$NON-NLS-1$
		InlayHintProvider inlayHints = new InlayHintProvider();
		assertEquals(1, minings(inlayHints, viewer).size());

		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhost(viewer);

		// "hello\n" has length 6, so offset 6 is past the last delimiter: the second line of the
		// suggestion goes below the end of the document.
		assertEquals(List.of(
				new MiningSpec(Kind.CONTENT, 5, 1, "x", List.of()), //$NON-NLS-1$
				new MiningSpec(Kind.END_OF_DOCUMENT, 6, 0, "", List.of("y"))), //$NON-NLS-1$ //$NON-NLS-2$
				controller(viewer).getShownLayout());
		// The hint at 0:5 sits where the first line of the ghost is shown.
		assertEquals(0, minings(inlayHints, viewer).size(), "the hint at the caret is left out");
	}

	/** A code lens on the line that the suggestion continues above is left out while it is shown. */
	@Test
	public void codeLensOnTheLineTheGhostContinuesAboveIsLeftOut(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "if x:\npass\n", items(item("\n    y()"))); //$NON-NLS-1$ //$NON-NLS-2$
		server(factory).setCodeLens(List.of(new CodeLens(
				new Range(new Position(1, 0), new Position(1, 1)),
				new Command("lens", "dummy"), null))); //$NON-NLS-1$ //$NON-NLS-2$
		CodeLensProvider codeLenses = new CodeLensProvider();
		assertEquals(1, minings(codeLenses, viewer).size());

		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhost(viewer);
		assertEquals(0, minings(codeLenses, viewer).size());

		controller(viewer).dismiss();
		assertEquals(1, minings(codeLenses, viewer).size());
	}

	/** Inlay hints are not requested again when a suggestion comes and goes, but after a refresh request of
	 * the server or a document change. */
	@Test
	public void codeMiningsAreReusedUntilTheDocumentChangesOrTheServerAsksForARefresh(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "lspt", "hello\n", () -> { //$NON-NLS-1$ //$NON-NLS-2$
			ServerCapabilities capabilities = capabilities();
			capabilities.setInlayHintProvider(true);
			return capabilities;
		}, items(item(" world"))); //$NON-NLS-1$
		AtomicInteger inlayHintRequests = server(factory).getTextDocumentService().inlayHintRequests;
		// Waits for the first inlay hint request and lets any further ones settle, so the baseline
		// does not move.
		waitForAndAssertCondition(TIMEOUT, () -> inlayHintRequests.get() > 0);
		processEvents(300);
		int initial = inlayHintRequests.get();

		// Ghost text appears and goes away without a document change:
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhost(viewer);
		controller(viewer).dismiss();
		processEvents(300);
		assertEquals(initial, inlayHintRequests.get(), "the document did not change: inlay hints are reused");

		server(factory).getRemoteProxy().refreshInlayHints();
		waitForAndAssertCondition(TIMEOUT, () -> inlayHintRequests.get() > initial);

		// As does a change of the document:
		int refreshed = inlayHintRequests.get();
		viewer.getDocument().replace(0, 0, "x"); //$NON-NLS-1$
		((ISourceViewerExtension5) viewer).updateCodeMinings();
		waitForAndAssertCondition(TIMEOUT, () -> inlayHintRequests.get() > refreshed);
	}

	/**
	 * Asks a provider directly for what it would show now; a null future fails the test.
	 */
	private static List<? extends ICodeMining> minings(ICodeMiningProvider provider, ISourceViewer viewer) throws Exception {
		CompletableFuture<List<? extends ICodeMining>> future =
				provider.provideCodeMinings(viewer, new NullProgressMonitor());
		assertNotNull(future);
		return future.get(TIMEOUT, TimeUnit.MILLISECONDS);
	}

	//------------------------------------------------------------------------------------------
	// Disabled and saving.
	//------------------------------------------------------------------------------------------

	/** Nothing is requested, neither by typing nor by a trigger, while inline completion is disabled. */
	@Test
	public void nothingIsRequestedWhileDisabled(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" world"))); //$NON-NLS-1$
		setCaret(viewer, 5);
		// The flag is static and shared by all tests; the finally restores it even when an
		// assertion fails.
		SwitchableEnablement.enabled = false;
		try {
			type(viewer, 'x');
			controller(viewer).trigger();
			processEvents(300);
			assertEquals(0, requestCount(factory));
		} finally {
			SwitchableEnablement.enabled = true;
		}

		// Enabled again, a trigger shows the suggestion:
		controller(viewer).trigger();
		waitForGhostText(viewer, " world"); //$NON-NLS-1$
	}

	/** Edits made by a file buffer listener while saving trigger no request, but typing afterwards does. */
	@Test
	public void editsMadeWhileSavingDoNotTriggerARequest(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items()); //$NON-NLS-1$
		setCaret(viewer, 5);
		store.setValue("inlineCompletion.automatic", false); //$NON-NLS-1$
		// This key is typed while automatic requests are off, so it sends no request of its own.
		type(viewer, 'x');
		processEvents(100);
		store.setValue("inlineCompletion.automatic", true); //$NON-NLS-1$

		// Inserts a character at the caret while the buffer is being saved:
		FileBufferListenerAdapter formatOnSave = new FileBufferListenerAdapter() {
			@Override
			public void stateChanging(IFileBuffer buffer) {
				try {
					viewer.getDocument().replace(viewer.getSelectedRange().x, 0, "y"); //$NON-NLS-1$
				} catch (BadLocationException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		FileBuffers.getTextFileBufferManager().addFileBufferListener(formatOnSave);
		try {
			castNonNull(UI.getActiveTextEditor()).doSave(null);
		} finally {
			FileBuffers.getTextFileBufferManager().removeFileBufferListener(formatOnSave);
		}
		assertTrue(viewer.getDocument().get().contains("y"), "the edit was made"); //$NON-NLS-1$
		processEvents(300);
		// The "y" came from the save, so no request may follow it.
		assertEquals(0, requestCount(factory));

		// Typing requests again:
		type(viewer, 'z');
		// A key event after the save requests again.
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == 1);
	}

	//------------------------------------------------------------------------------------------
	// Reporting what is proposed.
	//------------------------------------------------------------------------------------------

	/** The current completion info describes the whole suggestion shown and the request it came from. */
	@Test
	public void currentCompletionInfoDescribesTheSuggestionShown(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" world"), item(" there"))); //$NON-NLS-1$
		assertEquals(CurrentCompletionInfo.NONE, InlineCompletions.getCurrentCompletionInfo());

		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, " world"); //$NON-NLS-1$

		CurrentCompletionInfo first = InlineCompletions.getCurrentCompletionInfo();
		assertTrue(first.hasActiveCompletion());
		assertNotNull(first.requestUuid());
		assertEquals(" world", first.proposedCompletion());

		// The alternatives have their own text, under the same request:
		controller(viewer).cycle(true);
		CurrentCompletionInfo cycled = InlineCompletions.getCurrentCompletionInfo();
		assertEquals(first.requestUuid(), cycled.requestUuid());
		assertEquals(" there", cycled.proposedCompletion());

		// Typing part of the suggestion does not shorten what is reported:
		type(viewer, ' ');
		waitForGhostText(viewer, "there"); //$NON-NLS-1$
		assertEquals(" there", InlineCompletions.getCurrentCompletionInfo().proposedCompletion(),
				"the whole suggestion, not what is left of it");

		controller(viewer).dismiss();
		assertEquals(CurrentCompletionInfo.NONE, InlineCompletions.getCurrentCompletionInfo());
	}

	/** A new request has its own UUID. */
	@Test
	public void eachRequestForANewPositionHasItsOwnUuid(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" world"))); //$NON-NLS-1$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhost(viewer);
		UUID first = InlineCompletions.getCurrentCompletionInfo().requestUuid();
		controller(viewer).dismiss();

		controller(viewer).trigger();
		waitForGhost(viewer);
		assertNotEquals(first, InlineCompletions.getCurrentCompletionInfo().requestUuid());
	}

	//------------------------------------------------------------------------------------------
	// Accepting only part of the suggestion.
	//------------------------------------------------------------------------------------------

	/** Accepting word by word keeps showing the rest of the suggestion, without new requests. */
	@Test
	public void acceptingWordByWordKeepsShowingTheRest(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" big world"))); //$NON-NLS-1$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, " big world"); //$NON-NLS-1$
		// A run of whitespace is a step of its own: " big world" goes in as " ", "big", " " and
		// "world", four steps.
		controller(viewer).acceptNextWord();

		waitForGhostText(viewer, "big world"); //$NON-NLS-1$
		assertEquals("hello \n", viewer.getDocument().get()); //$NON-NLS-1$
		assertEquals(6, viewer.getSelectedRange().x); // right behind the inserted part

		controller(viewer).acceptNextWord();
		waitForGhostText(viewer, " world"); //$NON-NLS-1$
		controller(viewer).acceptNextWord();
		waitForGhostText(viewer, "world"); //$NON-NLS-1$
		assertEquals("hello big \n", viewer.getDocument().get()); //$NON-NLS-1$

		controller(viewer).acceptNextWord();
		waitForNoGhost(viewer);
		assertEquals("hello big world\n", viewer.getDocument().get()); //$NON-NLS-1$
		// 15 is the length of "hello big world".
		assertEquals(15, viewer.getSelectedRange().x);

		processEvents(200);
		// All four steps come from the one reply of the trigger.
		assertEquals(1, requestCount(factory), "what is left comes from the same request");
	}

	/** Parts accepted right after each other both apply. */
	@Test
	public void keysTypedRightAfterAPartStillApply(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" big world"))); //$NON-NLS-1$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, " big world"); //$NON-NLS-1$

		// No wait in between:
		controller(viewer).acceptNextWord();
		// This call comes before any events are processed. It still acts on what the first left,
		// so the two calls insert " " and then "big".
		controller(viewer).acceptNextWord();
		waitForGhostText(viewer, " world"); //$NON-NLS-1$
		assertEquals("hello big\n", viewer.getDocument().get()); //$NON-NLS-1$
	}

	/** The document's word detection decides where the next word ends. */
	@Test
	public void theWordDetectorOfTheDocumentDecidesWhatAWordIs(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "\n", items(item("my#var = 1"))); //$NON-NLS-1$ //$NON-NLS-2$
		setCaret(viewer, 0);
		controller(viewer).trigger();
		waitForGhostText(viewer, "my#var = 1"); //$NON-NLS-1$

		// "#" does not end the word here: the whole "my#var" is taken in one step.
		controller(viewer).acceptNextWord();
		waitForGhostText(viewer, " = 1"); //$NON-NLS-1$
		assertEquals("my#var\n", viewer.getDocument().get()); //$NON-NLS-1$
	}

	/** Accepting line by line keeps showing the rest of the suggestion. */
	@Test
	public void acceptingLineByLineKeepsShowingTheRest(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "x\n", items(item("one\ntwo\nthree"))); //$NON-NLS-1$ //$NON-NLS-2$
		setCaret(viewer, 1);
		controller(viewer).trigger();
		waitForGhostText(viewer, "one\ntwo\nthree"); //$NON-NLS-1$

		controller(viewer).acceptNextLine();
		waitForGhostText(viewer, "two\nthree"); //$NON-NLS-1$
		// A line step takes the line with its delimiter. "one\n" makes "xone\n\n", with the caret
		// at 5, the start of the line that now shows the rest.
		assertEquals("xone\n\n", viewer.getDocument().get()); //$NON-NLS-1$
		assertEquals(5, viewer.getSelectedRange().x);

		controller(viewer).acceptNextLine();
		waitForGhostText(viewer, "three"); //$NON-NLS-1$
		controller(viewer).acceptNextLine();
		waitForNoGhost(viewer);
		assertEquals("xone\ntwo\nthree\n", viewer.getDocument().get()); //$NON-NLS-1$
	}

	/** Accepting a line inserts the document's line delimiter. */
	@Test
	public void acceptingALineInsertsTheDocumentsLineBreak(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "x\r\n", items(item("one\ntwo"))); //$NON-NLS-1$ //$NON-NLS-2$
		setCaret(viewer, 1);
		controller(viewer).trigger();
		// The server sent "\n", but the ghost text already uses the document's "\r\n".
		waitForGhostText(viewer, "one\r\ntwo"); //$NON-NLS-1$

		controller(viewer).acceptNextLine();
		waitForGhostText(viewer, "two"); //$NON-NLS-1$
		assertEquals("xone\r\n\r\n", viewer.getDocument().get()); //$NON-NLS-1$
		// 6 is the length of "xone\r\n".
		assertEquals(6, viewer.getSelectedRange().x);
	}

	/** Accepting a line in the middle of a line leaves the rest of that line after the suggestion. */
	@Test
	public void acceptingALineLeavesTheRestOfTheEditorsLineAfterTheSuggestion(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "call(arg)\n", items(item("x,\n  y, "))); //$NON-NLS-1$ //$NON-NLS-2$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, "x,\n  y, "); //$NON-NLS-1$

		controller(viewer).acceptNextLine();
		waitForGhostText(viewer, "  y, "); //$NON-NLS-1$
		// Only "x,\n" is inserted; "arg)" goes to the new line, where the rest of the suggestion
		// is still shown in front of it.
		assertEquals("call(x,\narg)\n", viewer.getDocument().get()); //$NON-NLS-1$

		controller(viewer).acceptNextLine();
		waitForNoGhost(viewer);
		assertEquals("call(x,\n  y, arg)\n", viewer.getDocument().get()); //$NON-NLS-1$
		assertEquals(13, viewer.getSelectedRange().x); // after "y, ", in front of "arg)"
	}

	/** A part is inserted before the text after the caret that the suggestion ends with. */
	@Test
	public void partsAreInsertedBeforeATailTheSuggestionEndsWith(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "print()\n", //$NON-NLS-1$
				items(item("a, b)", 0, 6, 7))); //$NON-NLS-1$
		setCaret(viewer, 6);
		controller(viewer).trigger();
		// The range from 6 to 7 covers ")", which the insert text also ends with, so the ghost
		// leaves it out.
		waitForGhostText(viewer, "a, b"); //$NON-NLS-1$

		controller(viewer).acceptNextWord();
		waitForGhostText(viewer, ", b"); //$NON-NLS-1$
		// "a" goes in before the ")", and the caret stays in front of it at 7.
		assertEquals("print(a)\n", viewer.getDocument().get()); //$NON-NLS-1$
		assertEquals(7, viewer.getSelectedRange().x); // in front of ")"

		controller(viewer).accept();
		waitForNoGhost(viewer);
		assertEquals("print(a, b)\n", viewer.getDocument().get()); //$NON-NLS-1$
	}

	/** A part is inserted after the text after the caret that the suggestion starts with. */
	@Test
	public void partsAreInsertedAfterATailTheSuggestionStartsWith(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "bar\n", items(item("barbaz qux", 0, 0, 3))); //$NON-NLS-1$ //$NON-NLS-2$
		setCaret(viewer, 0);
		controller(viewer).trigger();
		// The range from 0 to 3 covers "bar", which the insert text starts with. Only "baz qux" is
		// shown, although the caret is at 0.
		waitForGhostText(viewer, "baz qux"); //$NON-NLS-1$

		controller(viewer).acceptNextWord();
		waitForGhostText(viewer, " qux"); //$NON-NLS-1$
		// The word goes in after "bar", and the caret lands after it at 6, not at the caret of the
		// request.
		assertEquals("barbaz\n", viewer.getDocument().get()); //$NON-NLS-1$
		assertEquals(6, viewer.getSelectedRange().x);
	}

	/** A filter text that does not match does not hide the rest of the suggestion after a part. */
	@Test
	public void aFilterTextIsNoReasonToHideTheRestAfterAPart(MockLanguageServerFactory factory) throws Exception {
		InlineCompletionItem item = item(" world"); //$NON-NLS-1$
		item.setFilterText("other"); //$NON-NLS-1$
		ISourceViewer viewer = open(factory, "hello\n", items(item)); //$NON-NLS-1$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, " world"); //$NON-NLS-1$

		controller(viewer).acceptNextWord();
		waitForGhostText(viewer, "world"); //$NON-NLS-1$
	}

	/** The command of an item is executed when its last part is accepted. */
	@Test
	public void theCommandRunsWithTheLastPart(MockLanguageServerFactory factory) throws Exception {
		InlineCompletionItem item = item(" big world"); //$NON-NLS-1$
		item.setCommand(new Command("title", "mock.command")); //$NON-NLS-1$ //$NON-NLS-2$
		ISourceViewer viewer = open(factory, "hello\n", items(item)); //$NON-NLS-1$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, " big world"); //$NON-NLS-1$

		// The suggestion has a single line, so one line step accepts all of it and counts as the
		// last part.
		controller(viewer).acceptNextLine();
		waitForNoGhost(viewer);
		assertEquals("hello big world\n", viewer.getDocument().get()); //$NON-NLS-1$
		assertEquals("mock.command", //$NON-NLS-1$
				server(factory).getWorkspaceService().getExecutedCommand()
						.get(TIMEOUT, TimeUnit.MILLISECONDS).getCommand());
	}

	@Test
	public void theCommandDoesNotRunBeforeTheLastPart(MockLanguageServerFactory factory) throws Exception {
		InlineCompletionItem item = item(" big world"); //$NON-NLS-1$
		item.setCommand(new Command("title", "mock.command")); //$NON-NLS-1$ //$NON-NLS-2$
		ISourceViewer viewer = open(factory, "hello\n", items(item)); //$NON-NLS-1$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, " big world"); //$NON-NLS-1$

		controller(viewer).acceptNextWord();
		waitForGhostText(viewer, "big world"); //$NON-NLS-1$
		processEvents(200);

		// In the tests above this future completes once the command has run; here it must still be
		// pending.
		assertFalse(server(factory).getWorkspaceService().getExecutedCommand().isDone());
	}

	/** A snippet accepted after a part is still expanded in linked mode. */
	@Test
	public void aSnippetIsExpandedWhenAcceptedAfterAPart(MockLanguageServerFactory factory) throws Exception {
		InlineCompletionItem snippet = new InlineCompletionItem();
		snippet.setInsertText(new StringValue("snippet", "foo(${1:a})$0")); //$NON-NLS-1$
		ISourceViewer viewer = open(factory, "\n", items(snippet)); //$NON-NLS-1$
		setCaret(viewer, 0);
		controller(viewer).trigger();
		waitForGhostText(viewer, "foo(a)"); //$NON-NLS-1$

		// The word step takes "foo" and leaves "(a)" of the expanded snippet; the final accept
		// still installs linked mode.
		controller(viewer).acceptNextWord();
		waitForGhostText(viewer, "(a)"); //$NON-NLS-1$
		controller(viewer).accept();
		waitForNoGhost(viewer);
		assertEquals("foo(a)\n", viewer.getDocument().get()); //$NON-NLS-1$
		assertTrue(LinkedModeModel.hasInstalledModel(viewer.getDocument()));
	}

	/** Parts can be accepted through commands as well. */
	@Test
	public void partsAreAcceptedThroughTheCommands(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" big\nworld"))); //$NON-NLS-1$
		setCaret(viewer, 5);
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		handlers.executeCommand("org.eclipse.lsp4e.inlineCompletion.trigger", null); //$NON-NLS-1$
		waitForGhostText(viewer, " big\nworld"); //$NON-NLS-1$

		// In " big\nworld", the word step takes " " and the line step takes "big\n", leaving
		// "world".
		handlers.executeCommand("org.eclipse.lsp4e.inlineCompletion.acceptNextWord", null); //$NON-NLS-1$
		waitForGhostText(viewer, "big\nworld"); //$NON-NLS-1$
		handlers.executeCommand("org.eclipse.lsp4e.inlineCompletion.acceptNextLine", null); //$NON-NLS-1$
		waitForGhostText(viewer, "world"); //$NON-NLS-1$
		assertEquals("hello big\n\n", viewer.getDocument().get()); //$NON-NLS-1$
	}

	/** The keys for the parts are bound only while a suggestion is shown. */
	@Test
	public void partsAreBoundOnlyWhileASuggestionIsShown(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" world"))); //$NON-NLS-1$
		setCaret(viewer, 5);
		IBindingService bindings = PlatformUI.getWorkbench().getService(IBindingService.class);
		String word = "org.eclipse.lsp4e.inlineCompletion.acceptNextWord"; //$NON-NLS-1$
		String line = "org.eclipse.lsp4e.inlineCompletion.acceptNextLine"; //$NON-NLS-1$

		assertEquals(0, bindings.getActiveBindingsFor(word).length);
		assertEquals(0, bindings.getActiveBindingsFor(line).length);

		controller(viewer).trigger();
		waitForGhost(viewer);
		waitForAndAssertCondition(TIMEOUT, () -> bindings.getActiveBindingsFor(word).length > 0);
		waitForAndAssertCondition(TIMEOUT, () -> bindings.getActiveBindingsFor(line).length > 0);
	}

	//------------------------------------------------------------------------------------------
	// Cycling through the suggestions.
	//------------------------------------------------------------------------------------------

	/** How many shells the display has right now. */
	private static long shells() {
		return UI.getDisplay().getShells().length;
	}

	/** Cycling shows the position of the suggestion in a single popup, which goes away on dismiss. */
	@Test
	public void cyclingShowsThePositionInASinglePopupThatGoesWithTheSuggestion(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", items(item(" a"), item(" b"))); //$NON-NLS-1$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, " a"); //$NON-NLS-1$

		// No popup before cycling:
		assertNull(InlineCompletionPopup.getShownMessage());
		long shellsBefore = shells();
		controller(viewer).cycle(true);

		// The message is read right after cycle, before any events are processed; "2/2" is the
		// second of two suggestions.
		assertEquals("2/2", InlineCompletionPopup.getShownMessage()); //$NON-NLS-1$
		processEvents(200);
		waitForGhostText(viewer, " b"); //$NON-NLS-1$
		// Cycling again reuses the popup:
		for (int i = 0; i < 3; i++) {
			controller(viewer).cycle(true);
		}
		// Starting from " b" (2/2), three forward steps wrap around: 1/2, 2/2, 1/2.
		assertEquals("1/2", InlineCompletionPopup.getShownMessage()); //$NON-NLS-1$
		// Each popup is a shell of the display, so a second popup would show as one more shell.
		assertEquals(shellsBefore + 1, shells(), "one popup at a time");

		// And it goes away with the suggestion:
		controller(viewer).dismiss();
		assertNull(InlineCompletionPopup.getShownMessage());
		assertEquals(shellsBefore, shells());
	}

	//------------------------------------------------------------------------------------------
	// What is shown next.
	//------------------------------------------------------------------------------------------

	/** Answers the n-th request with the n-th text, and later requests with nothing. */
	private static Function<InlineCompletionParams, Either<List<InlineCompletionItem>, InlineCompletionList>> inTurn(
			String... texts) {
		// There is one counter per returned responder, shared by every request it answers. Request
		// n, counted from 0, gets texts[n]; later ones get an empty list.
		AtomicInteger requests = new AtomicInteger();
		return params -> {
			int request = requests.getAndIncrement();
			return Either.forLeft(request < texts.length ? List.of(item(texts[request])) : List.of());
		};
	}

	/** With follow-up requests on, accepting sends an invoked request for the end of the accepted text at once. */
	@Test
	public void acceptingRequestsTheNextSuggestionAtOnce(MockLanguageServerFactory factory) throws Exception {
		store.setValue("inlineCompletion.followUp", true); //$NON-NLS-1$
		store.setValue("inlineCompletion.automatic", false); //$NON-NLS-1$
		ISourceViewer viewer = open(factory, "hello\n", inTurn(" world", "!")); //$NON-NLS-1$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, " world"); //$NON-NLS-1$

		controller(viewer).accept();
		assertEquals("hello world\n", viewer.getDocument().get()); //$NON-NLS-1$

		// Requested at the end of the accepted text:
		waitForGhostText(viewer, "!"); //$NON-NLS-1$
		// Request 1 was the trigger and request 2 the follow-up; automatic requests are off, so
		// nothing else asks.
		assertEquals(2, requestCount(factory));
		assertEquals(InlineCompletionTriggerKind.Invoked, lastRequest(factory).getContext().getTriggerKind());
		// 11 is the length of "hello world", the end of the accepted text.
		assertEquals(new Position(0, 11), lastRequest(factory).getPosition());

		// An empty answer shows nothing, and no "no suggestions" notice either:
		controller(viewer).accept();
		assertEquals("hello world!\n", viewer.getDocument().get()); //$NON-NLS-1$
		// The third request is the follow-up to the second accept; inTurn has no third text, so it
		// is answered with an empty list.
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == 3);
		processEvents(200);
		assertNull(controller(viewer).getShownGhostText());
		assertFalse(controller(viewer).isNoSuggestionsShown());
	}

	/** Without the follow-up preference, accepting requests nothing. */
	@Test
	public void acceptingRequestsNothingWithoutThePreference(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", inTurn(" world", "!")); //$NON-NLS-1$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, " world"); //$NON-NLS-1$

		controller(viewer).accept();
		processEvents(300);

		assertEquals(1, requestCount(factory));
		assertNull(controller(viewer).getShownGhostText());
	}

	/** Only accepting the last part of a suggestion sends a follow-up request. */
	@Test
	public void onlyTheLastPartAcceptedRequestsTheNextSuggestion(MockLanguageServerFactory factory) throws Exception {
		store.setValue("inlineCompletion.followUp", true); //$NON-NLS-1$
		ISourceViewer viewer = open(factory, "\n", inTurn("a\nb", "c")); //$NON-NLS-1$ //$NON-NLS-2$
		setCaret(viewer, 0);
		controller(viewer).trigger();
		waitForGhostText(viewer, "a\nb"); //$NON-NLS-1$

		// The first line step takes "a\n" and leaves "b" from the same reply, so no follow-up is
		// sent yet.
		controller(viewer).acceptNextLine();
		waitForGhostText(viewer, "b"); //$NON-NLS-1$
		processEvents(300);
		// The rest "b" comes from the first reply; no request is sent for it.
		assertEquals(1, requestCount(factory), "the rest of the suggestion is still shown");

		controller(viewer).acceptNextLine();
		assertEquals("a\nb\n", viewer.getDocument().get()); //$NON-NLS-1$
		waitForGhostText(viewer, "c"); //$NON-NLS-1$
		assertEquals(InlineCompletionTriggerKind.Invoked, lastRequest(factory).getContext().getTriggerKind());
	}

	/** Typing a suggestion to its end sends an automatic request at once, without waiting for the delay. */
	@Test
	public void typingASuggestionToItsEndRequestsTheNextOneAtOnce(MockLanguageServerFactory factory) throws Exception {
		store.setValue("inlineCompletion.followUp", true); //$NON-NLS-1$
		// The delay equals TIMEOUT, so a request sent only after it could not show "!" in time;
		// seeing it proves the request went out at once.
		store.setValue("inlineCompletion.delay", TIMEOUT); //$NON-NLS-1$
		ISourceViewer viewer = open(factory, "hello\n", inTurn(" you", "!")); //$NON-NLS-1$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, " you"); //$NON-NLS-1$

		type(viewer, " you"); //$NON-NLS-1$
		waitForGhostText(viewer, "!"); //$NON-NLS-1$

		assertEquals(2, requestCount(factory));
		assertEquals(InlineCompletionTriggerKind.Automatic, lastRequest(factory).getContext().getTriggerKind());
	}

	/** Undoing an accept drops the reply to the follow-up request and requests nothing again. */
	@Test
	public void undoingAnAcceptDoesNotBringTheSuggestionBack(MockLanguageServerFactory factory) throws Exception {
		store.setValue("inlineCompletion.followUp", true); //$NON-NLS-1$
		ISourceViewer viewer = open(factory, "hello\n", items(item(" world"))); //$NON-NLS-1$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, " world"); //$NON-NLS-1$
		// Replies are held only now, so the first reply has been shown, and the follow-up reply
		// arrives after the undo below.
		CompletableFuture<Void> replies = holdReplies(factory);

		controller(viewer).accept();
		assertEquals("hello world\n", viewer.getDocument().get()); //$NON-NLS-1$
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == 2);

		((ITextOperationTarget) viewer).doOperation(ITextOperationTarget.UNDO);
		assertEquals("hello\n", viewer.getDocument().get()); //$NON-NLS-1$

		replies.complete(null);
		processEvents(300);
		assertNull(controller(viewer).getShownGhostText());
		// Nothing is asked again for the place where the suggestion was undone.
		assertEquals(2, requestCount(factory), "nothing is asked again for where the suggestion was accepted");
	}

	/** Typing that does not fit the reply to a follow-up request asks again only when requests are automatic. */
	@Test
	public void typingDuringAFollowUpRequestAsksAgainOnlyWhenRequestsAreAutomatic(MockLanguageServerFactory factory) throws Exception {
		store.setValue("inlineCompletion.followUp", true); //$NON-NLS-1$
		store.setValue("inlineCompletion.automatic", false); //$NON-NLS-1$
		ISourceViewer viewer = open(factory, "hello\n", inTurn(" world", "!", "?")); //$NON-NLS-1$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, " world"); //$NON-NLS-1$

		CompletableFuture<Void> replies = holdReplies(factory);
		controller(viewer).accept();
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == 2);
		type(viewer, 'x');
		replies.complete(null);
		processEvents(300);
		assertNull(controller(viewer).getShownGhostText());
		// With automatic requests off, the held follow-up reply no longer fits after the 'x' and
		// is dropped without a third request.
		assertEquals(2, requestCount(factory), "requests are not automatic");

		// Automatic requests on: now, a reply that does not fit leads to another request.
		store.setValue("inlineCompletion.automatic", true); //$NON-NLS-1$
		// The delay is far longer than any wait here, so the fifth request can only come from the
		// reply that no longer fits, not from the typed character.
		store.setValue("inlineCompletion.delay", 60000); //$NON-NLS-1$
		controller(viewer).trigger();
		waitForGhostText(viewer, "?"); //$NON-NLS-1$

		replies = holdReplies(factory);
		controller(viewer).accept();
		// Request 3 was the trigger above and request 4 is the follow-up to this accept; its reply
		// is held until after the 'x' is typed.
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == 4);
		type(viewer, 'x');
		replies.complete(null);
		waitForAndAssertCondition(TIMEOUT, () -> requestCount(factory) == 5);
		assertEquals(InlineCompletionTriggerKind.Automatic, lastRequest(factory).getContext().getTriggerKind());
	}

	/** Typing a suggestion to its end requests nothing when requests are not automatic. */
	@Test
	public void typingASuggestionToItsEndRequestsNothingWhenRequestsAreNotAutomatic(MockLanguageServerFactory factory) throws Exception {
		store.setValue("inlineCompletion.followUp", true); //$NON-NLS-1$
		store.setValue("inlineCompletion.automatic", false); //$NON-NLS-1$
		ISourceViewer viewer = open(factory, "hello\n", inTurn(" you", "!")); //$NON-NLS-1$
		setCaret(viewer, 5);
		controller(viewer).trigger();
		waitForGhostText(viewer, " you"); //$NON-NLS-1$

		type(viewer, " you"); //$NON-NLS-1$
		processEvents(300);
		assertEquals(1, requestCount(factory));
	}

	/** Accepting a snippet sends no follow-up request while its placeholders are edited in linked mode. */
	@Test
	public void noSuggestionIsRequestedWhileASnippetsPlaceholdersAreEdited(MockLanguageServerFactory factory) throws Exception {
		store.setValue("inlineCompletion.followUp", true); //$NON-NLS-1$
		InlineCompletionItem snippet = new InlineCompletionItem();
		snippet.setInsertText(new StringValue("snippet", "foo(${1:a}, ${2:b})$0")); //$NON-NLS-1$
		ISourceViewer viewer = open(factory, "\n", items(snippet)); //$NON-NLS-1$
		setCaret(viewer, 0);
		controller(viewer).trigger();
		waitForGhostText(viewer, "foo(a, b)"); //$NON-NLS-1$

		controller(viewer).accept();
		assertTrue(LinkedModeModel.hasInstalledModel(viewer.getDocument()));

		processEvents(300);
		// Only the trigger's request was sent; the accept in linked mode sends no follow-up.
		assertEquals(1, requestCount(factory));
	}
}
