/*
 * Exercises inline completion event reporting end to end. Each test opens an editor on a fresh
 * file whose mock language server answers with a given function, then drives the ghost text
 * through the controller, typed keys, document inserts, focus loss or closing the editor. It then
 * waits until the events recorded for that file's URI match an exact, ordered list of kinds.
 * Events come from a shared recorder and are filtered by URI, so the unique file per test keeps
 * tests apart. Where a test proves that nothing more is reported, it pumps the event loop for a
 * while before comparing the full list.
 */
package org.eclipse.lsp4e.test.inlinecompletion;

import static org.eclipse.lsp4e.test.utils.TestUtils.waitForAndAssertCondition;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;
import java.util.List;
import java.util.function.Function;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.lsp4e.LSPEclipseUtils;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.internal.NullSafetyHelper;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEvent;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEventKind;
import org.eclipse.lsp4e.test.utils.AbstractTestWithProject;
import org.eclipse.lsp4e.test.utils.TestUtils;
import org.eclipse.lsp4e.tests.mock.MockLanguageServer;
import org.eclipse.lsp4e.tests.mock.MockLanguageServerFactory;
import org.eclipse.lsp4e.ui.UI;
import org.eclipse.lsp4j.InlineCompletionItem;
import org.eclipse.lsp4j.InlineCompletionList;
import org.eclipse.lsp4j.InlineCompletionParams;
import org.eclipse.lsp4j.InlineCompletionTriggerKind;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class InlineCompletionEventsTest extends AbstractTestWithProject {

	/**
	 * Upper bound given to every waitForAndAssertCondition call in this class, whether made
	 * directly or through waitForKinds.
	 */
	private static final int TIMEOUT = 5000;

	private final IPreferenceStore store = LanguageServerPlugin.getDefault().getPreferenceStore();
	/**
	 * Scoped to the instance scope of the generic editor, so its content assist settings can be
	 * switched off here and restored in resetPreferences.
	 */
	private final IPreferenceStore genericEditorStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.eclipse.ui.genericeditor"); //$NON-NLS-1$

	@BeforeEach
	public void setUpPreferences() {
		// show every suggestion straight away, and keep the completion popup out of the way
		this.store.setValue("inlineCompletion.automatic", true); //$NON-NLS-1$
		this.store.setValue("inlineCompletion.delay", 20); // trigger quickly //$NON-NLS-1$
		// These settings are written before each test, so every test starts from the same
		// configuration whatever an earlier test changed.
		this.store.setValue("inlineCompletion.followUp", false); //$NON-NLS-1$
		this.genericEditorStore.setValue("contentAssistant.autoActivation", false); //$NON-NLS-1$
		this.genericEditorStore.setValue("contentAssistant.autoActivationOnType", false); //$NON-NLS-1$
	}

	@AfterEach
	public void resetPreferences() {
		// Every key written in setUpPreferences must be reset here, or the value would leak into
		// later tests and test classes.
		this.store.setToDefault("inlineCompletion.automatic"); //$NON-NLS-1$
		this.store.setToDefault("inlineCompletion.delay"); //$NON-NLS-1$
		this.store.setToDefault("inlineCompletion.followUp"); //$NON-NLS-1$
		this.genericEditorStore.setToDefault("contentAssistant.autoActivation"); //$NON-NLS-1$
		this.genericEditorStore.setToDefault("contentAssistant.autoActivationOnType"); //$NON-NLS-1$
	}

	/**
	 * Opens an editor on a fresh file whose language server answers inline
	 * completion requests as described by the given responder.
	 */
	private ISourceViewer open(MockLanguageServerFactory factory, String content,
			Function<InlineCompletionParams, Either<List<InlineCompletionItem>, InlineCompletionList>> responder)
			throws Exception {
		// The capabilities and the responder go on the factory before the editor is opened; the
		// configuration ignores the server index, so every server from this factory gets the same
		// responder.
		factory.withCapabilities(InlineCompletionTest::capabilities);
		factory.withConfiguration((index, server) -> server.getTextDocumentService()
				.setInlineCompletionResponder(responder));
		// A unique file gives each test its own URI, which is what lets events() ignore what
		// earlier tests recorded.
		return InlineCompletionTest.openEditor(TestUtils.createUniqueTestFile(project, content));
	}

	/**
	 * Keeps the recorder's order, which the tests rely on when they compare positional lists,
	 * index into the result or call getLast.
	 */
	private static List<InlineCompletionEvent> events(URI uri) {
		return RecordingEventListener.EVENTS.stream()
				.filter(event -> uri.equals(event.uri()))
				.toList();
	}

	/**
	 * Fails fast on a document without a URI; with null, the filter in events() would throw
	 * instead of matching nothing.
	 */
	private static URI uri(ISourceViewer viewer) {
		URI uri = LSPEclipseUtils.toUri(viewer.getDocument());
		assertNotNull(uri);
		return uri;
	}

	private static List<InlineCompletionEventKind> kinds(URI uri) {
		return events(uri).stream()
				.map(InlineCompletionEvent::kind)
				.toList();
	}

	/**
	 * The lists must be equal, so order and count both matter: a wait for FETCH_FIRST, VIEW keeps
	 * failing if a DISMISS has also arrived, and passes only if the extra event is absent by the
	 * time of a retry.
	 */
	private static void waitForKinds(URI uri, InlineCompletionEventKind... kinds) {
		waitForAndAssertCondition("events " + List.of(kinds), TIMEOUT, //$NON-NLS-1$
				() -> assertEquals(List.of(kinds), kinds(uri)));
	}

	/**
	 * getLast throws on an empty list, so callers use it only after a waitForKinds call has shown
	 * that events exist.
	 */
	private static InlineCompletionEvent last(URI uri) {
		return events(uri).getLast();
	}

	/** Shows {@code text} and waits until it is fetched and viewed. */
	private static void show(ISourceViewer viewer, String text) {
		// Triggers explicitly rather than waiting for the automatic trigger, and then requires
		// exactly FETCH_FIRST and VIEW. Later expected lists in the tests build on this two-event
		// baseline.
		InlineCompletionTest.controller(viewer).trigger();
		InlineCompletionTest.waitForGhostText(viewer, text);
		waitForKinds(uri(viewer), InlineCompletionEventKind.FETCH_FIRST, InlineCompletionEventKind.VIEW);
	}

	@Test
	public void aRequestIsFetchedViewedAndAcceptedUnderOneUuid(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", InlineCompletionTest.items(InlineCompletionTest.item(" world"))); //$NON-NLS-1$ //$NON-NLS-2$
		URI uri = uri(viewer);
		// Offset 5 is right after "hello", so accepting " world" there gives "hello world\n".
		InlineCompletionTest.setCaret(viewer, 5);
		show(viewer, " world"); //$NON-NLS-1$
		InlineCompletionTest.controller(viewer).accept();
		waitForKinds(uri, InlineCompletionEventKind.FETCH_FIRST, InlineCompletionEventKind.VIEW,
				InlineCompletionEventKind.ACCEPT_FULL);
		assertEquals("hello world\n", viewer.getDocument().get()); //$NON-NLS-1$
		List<InlineCompletionEvent> events = events(uri);
		// One distinct uuid across fetch, view and acceptance shows that all three belong to a
		// single request.
		assertEquals(1, events.stream().map(InlineCompletionEvent::uuid).distinct().count());
		// the fetch carries neither text nor time, the view a time, the acceptance both
		InlineCompletionEvent fetch = events.get(0);
		assertNull(fetch.text());
		assertNull(fetch.elapsedTime());
		InlineCompletionEvent view = events.get(1);
		assertNull(view.text());
		assertNotNull(view.elapsedTime());
		InlineCompletionEvent accept = events.get(2);
		assertEquals(" world", accept.text()); //$NON-NLS-1$
		assertNotNull(accept.elapsedTime());
	}

	@Test
	public void acceptingAfterTypingReportsWhatIsInserted(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", InlineCompletionTest.items(InlineCompletionTest.item(" world"))); //$NON-NLS-1$ //$NON-NLS-2$
		URI uri = uri(viewer);
		InlineCompletionTest.setCaret(viewer, 5);
		show(viewer, " world"); //$NON-NLS-1$
		// The space matches the first character of " world", so the ghost shrinks to "world". The
		// acceptance then reports only that remainder, not the whole suggestion.
		InlineCompletionTest.type(viewer, ' ');
		InlineCompletionTest.waitForGhostText(viewer, "world"); //$NON-NLS-1$

		InlineCompletionTest.controller(viewer).accept();
		waitForKinds(uri, InlineCompletionEventKind.FETCH_FIRST, InlineCompletionEventKind.VIEW,
				InlineCompletionEventKind.ACCEPT_FULL);
		assertEquals("world", last(uri).text()); //$NON-NLS-1$
	}

	@Test
	public void dismissingReportsTheWholeSuggestion(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", InlineCompletionTest.items(InlineCompletionTest.item(" world"))); //$NON-NLS-1$ //$NON-NLS-2$
		URI uri = uri(viewer);
		InlineCompletionTest.setCaret(viewer, 5);
		show(viewer, " world"); //$NON-NLS-1$
		InlineCompletionTest.type(viewer, ' ');
		InlineCompletionTest.waitForGhostText(viewer, "world"); //$NON-NLS-1$

		// Although the space was typed first, the dismissal reports the whole " world" as it was
		// suggested.
		InlineCompletionTest.type(viewer, SWT.ESC);
		waitForKinds(uri, InlineCompletionEventKind.FETCH_FIRST, InlineCompletionEventKind.VIEW,
				InlineCompletionEventKind.DISMISS);
		assertEquals(" world", last(uri).text()); //$NON-NLS-1$
		assertNotNull(last(uri).elapsedTime());
	}

	@Test
	public void escapeWithNothingShownIsNotADismissal(MockLanguageServerFactory factory) throws Exception {
		// items() with no arguments makes the server answer with an empty list, so only the fetch
		// is reported.
		ISourceViewer viewer = open(factory, "hello\n", InlineCompletionTest.items()); //$NON-NLS-1$
		URI uri = uri(viewer);
		InlineCompletionTest.setCaret(viewer, 5);
		InlineCompletionTest.controller(viewer).trigger();
		waitForKinds(uri, InlineCompletionEventKind.FETCH_FIRST);

		// the server answered empty, nothing is on screen → escape is a no-op, no DISMISS
		InlineCompletionTest.type(viewer, SWT.ESC);
		// Pumps events for a while so that a late DISMISS would have time to arrive before the
		// exact comparison.
		InlineCompletionTest.processEvents(200);
		assertEquals(List.of(InlineCompletionEventKind.FETCH_FIRST), kinds(uri));
	}

	@Test
	public void losingTheFocusDisablesWhatIsShown(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", InlineCompletionTest.items(InlineCompletionTest.item(" world"))); //$NON-NLS-1$ //$NON-NLS-2$
		URI uri = uri(viewer);
		InlineCompletionTest.setCaret(viewer, 5);
		show(viewer, " world"); //$NON-NLS-1$

		// A synthetic FocusOut on the text widget, delivered directly to its listeners.
		viewer.getTextWidget().notifyListeners(SWT.FocusOut, new Event());
		waitForKinds(uri, InlineCompletionEventKind.FETCH_FIRST, InlineCompletionEventKind.VIEW,
				InlineCompletionEventKind.DISABLED);
		// Unlike DISMISS, the DISABLED event carries no text, only the time since the view.
		assertNull(last(uri).text());
		assertNotNull(last(uri).elapsedTime());

		// once gone, there is nothing left to disable
		viewer.getTextWidget().notifyListeners(SWT.FocusOut, new Event());
		InlineCompletionTest.processEvents(200);
		assertEquals(List.of(InlineCompletionEventKind.FETCH_FIRST, InlineCompletionEventKind.VIEW,
				InlineCompletionEventKind.DISABLED), kinds(uri), "nothing shown any more"); //$NON-NLS-1$
	}

	@Test
	public void closingTheEditorDisablesWhatIsShownOnce(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", InlineCompletionTest.items(InlineCompletionTest.item(" world"))); //$NON-NLS-1$ //$NON-NLS-2$
		URI uri = uri(viewer);
		InlineCompletionTest.setCaret(viewer, 5);
		show(viewer, " world"); //$NON-NLS-1$

		IEditorPart editor = UI.getActivePage().getActiveEditor();
		// false closes without saving. The later pause and exact comparison check that DISABLED is
		// reported once and not repeated while the editor goes away.
		UI.getActivePage().closeEditor(editor, false);
		waitForKinds(uri, InlineCompletionEventKind.FETCH_FIRST, InlineCompletionEventKind.VIEW,
				InlineCompletionEventKind.DISABLED);
		InlineCompletionTest.processEvents(200);
		assertEquals(List.of(InlineCompletionEventKind.FETCH_FIRST, InlineCompletionEventKind.VIEW,
				InlineCompletionEventKind.DISABLED), kinds(uri));
	}

	@Test
	public void movingTheCaretAwayHidesWithoutAnEvent(MockLanguageServerFactory factory) throws Exception {
		// The second line lets the caret move to offset 8, which lies inside "second", away from
		// the suggestion's position.
		ISourceViewer viewer = open(factory, "hello\nsecond\n", InlineCompletionTest.items(InlineCompletionTest.item(" world"))); //$NON-NLS-1$ //$NON-NLS-2$
		URI uri = uri(viewer);
		InlineCompletionTest.setCaret(viewer, 5);
		show(viewer, " world"); //$NON-NLS-1$

		InlineCompletionTest.setCaret(viewer, 8);
		InlineCompletionTest.waitForNoGhost(viewer);
		InlineCompletionTest.processEvents(200);
		// leaving the position says nothing about the suggestion
		assertEquals(List.of(InlineCompletionEventKind.FETCH_FIRST, InlineCompletionEventKind.VIEW), kinds(uri));
	}

	@Test
	public void askingForAlternativesKeepsTheUuidAndReportsTheirView(MockLanguageServerFactory factory) throws Exception {
		// automatic trigger → one suggestion, explicit trigger → two
		ISourceViewer viewer = open(factory, "hello\n", params -> Either.forLeft( //$NON-NLS-1$
				params.getContext().getTriggerKind() == InlineCompletionTriggerKind.Automatic
						? List.of(InlineCompletionTest.item(" one")) //$NON-NLS-1$
						: List.of(InlineCompletionTest.item(" one"), InlineCompletionTest.item(" two")))); //$NON-NLS-1$ //$NON-NLS-2$
		URI uri = uri(viewer);
		InlineCompletionTest.setCaret(viewer, 5);
		// With automatic triggering enabled, typing a character starts an automatic request that
		// yields " one" after "hellox".
		InlineCompletionTest.type(viewer, 'x');
		InlineCompletionTest.waitForGhostText(viewer, " one"); //$NON-NLS-1$
		waitForKinds(uri, InlineCompletionEventKind.FETCH_FIRST, InlineCompletionEventKind.VIEW);

		// wait until both suggestions are there before cycling on
		InlineCompletionTest.controller(viewer).cycle(true);
		waitForAndAssertCondition(TIMEOUT, () -> assertEquals(2, NullSafetyHelper.castNonNull(InlineCompletionTest.controller(viewer).getSession()).size()));
		InlineCompletionTest.controller(viewer).cycle(true);
		InlineCompletionTest.waitForGhostText(viewer, " two"); //$NON-NLS-1$
		waitForKinds(uri, InlineCompletionEventKind.FETCH_FIRST, InlineCompletionEventKind.VIEW,
				InlineCompletionEventKind.FETCH_ADDITIONAL, InlineCompletionEventKind.VIEW);
		// Fetching alternatives keeps the uuid of the first request instead of starting a new one.
		assertEquals(1, events(uri).stream().map(InlineCompletionEvent::uuid).distinct().count());
	}

	@Test
	public void aServerWithoutTheCapabilityFetchesNothing(MockLanguageServerFactory factory) throws Exception {
		// Default capabilities are used here instead of InlineCompletionTest::capabilities, and no
		// responder is set.
		factory.withCapabilities(MockLanguageServer::defaultServerCapabilities);
		ISourceViewer viewer = InlineCompletionTest.openEditor(TestUtils.createUniqueTestFile(project, "hello\n")); //$NON-NLS-1$
		URI uri = uri(viewer);
		InlineCompletionTest.setCaret(viewer, 5);

		// Neither the explicit trigger nor typing reaches the server, so after the pause the list
		// for this URI stays empty.
		InlineCompletionTest.controller(viewer).trigger();
		InlineCompletionTest.type(viewer, 'x');
		InlineCompletionTest.processEvents(300);
		assertEquals(List.of(), kinds(uri));
	}

	@Test
	public void partsAreReportedAndTheTimeSinceTheViewOnlyOnce(MockLanguageServerFactory factory) throws Exception {
		// A multi-line suggestion lets word and line acceptance be checked in turn: the next word
		// is the leading space, the next line is "big\n", and the final word is "world".
		ISourceViewer viewer = open(factory, "hello\n", InlineCompletionTest.items(InlineCompletionTest.item(" big\nworld"))); //$NON-NLS-1$ //$NON-NLS-2$
		URI uri = uri(viewer);
		InlineCompletionTest.setCaret(viewer, 5);
		show(viewer, " big\nworld"); //$NON-NLS-1$

		InlineCompletionTest.controller(viewer).acceptNextWord();
		waitForKinds(uri, InlineCompletionEventKind.FETCH_FIRST, InlineCompletionEventKind.VIEW,
				InlineCompletionEventKind.ACCEPT_WORD);
		// The first word acceptance takes only the leading space, since the word boundary comes
		// right after it.
		assertEquals(" ", last(uri).text()); //$NON-NLS-1$
		assertNotNull(last(uri).elapsedTime());

		InlineCompletionTest.waitForGhostText(viewer, "big\nworld"); //$NON-NLS-1$
		InlineCompletionTest.controller(viewer).acceptNextLine();
		waitForKinds(uri, InlineCompletionEventKind.FETCH_FIRST, InlineCompletionEventKind.VIEW,
				InlineCompletionEventKind.ACCEPT_WORD, InlineCompletionEventKind.ACCEPT_LINE);
		assertEquals("big\n", last(uri).text()); //$NON-NLS-1$
		// Only the first partial acceptance carries the elapsed time; every later part reports
		// null.
		assertNull(last(uri).elapsedTime()); // the time since the view is reported only once

		InlineCompletionTest.waitForGhostText(viewer, "world"); //$NON-NLS-1$
		InlineCompletionTest.controller(viewer).acceptNextWord();
		waitForKinds(uri, InlineCompletionEventKind.FETCH_FIRST, InlineCompletionEventKind.VIEW,
				InlineCompletionEventKind.ACCEPT_WORD, InlineCompletionEventKind.ACCEPT_LINE,
				InlineCompletionEventKind.ACCEPT_WORD);
		assertEquals("world", last(uri).text()); //$NON-NLS-1$
		assertNull(last(uri).elapsedTime());

		// The three parts together insert the whole suggestion at offset 5.
		assertEquals("hello big\nworld\n", viewer.getDocument().get()); //$NON-NLS-1$
		// all events carry the uuid of the same request
		assertEquals(1, events(uri).stream().map(InlineCompletionEvent::uuid).distinct().count());
	}

	@Test
	public void typingTheWholeSuggestionIsReported(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", InlineCompletionTest.items(InlineCompletionTest.item(" you"))); //$NON-NLS-1$ //$NON-NLS-2$
		URI uri = uri(viewer);
		InlineCompletionTest.setCaret(viewer, 5);
		show(viewer, " you"); //$NON-NLS-1$

		// Typing a prefix of the suggestion only shrinks the ghost text to "u" and is not reported
		// yet.
		InlineCompletionTest.type(viewer, " yo"); //$NON-NLS-1$
		InlineCompletionTest.waitForGhostText(viewer, "u"); //$NON-NLS-1$
		assertEquals(List.of(InlineCompletionEventKind.FETCH_FIRST, InlineCompletionEventKind.VIEW), kinds(uri));
		// The last matching character completes the suggestion by typing. It is reported as
		// ACCEPT_EDIT with the whole " you", and the ghost text goes away.
		InlineCompletionTest.type(viewer, 'u');
		waitForKinds(uri, InlineCompletionEventKind.FETCH_FIRST, InlineCompletionEventKind.VIEW,
				InlineCompletionEventKind.ACCEPT_EDIT);
		assertEquals(" you", last(uri).text()); //$NON-NLS-1$
		assertNotNull(last(uri).elapsedTime());
		InlineCompletionTest.waitForNoGhost(viewer);
	}

	@Test
	public void typingASuggestionUpToATailItEndsWithIsReported(MockLanguageServerFactory factory) throws Exception {
		// The document is "print()\n", and caret 6 sits between the parentheses.
		ISourceViewer viewer = open(factory, "print()\n", InlineCompletionTest.items(InlineCompletionTest.item("ab)", 0, 6, 7))); //$NON-NLS-1$ //$NON-NLS-2$
		URI uri = uri(viewer);
		InlineCompletionTest.setCaret(viewer, 6);
		show(viewer, "ab"); // the suggestion above carries a trailing ), so only ab is ghost text //$NON-NLS-1$

		// After typing "ab", the text up to the existing ")" matches the suggestion, and the
		// report holds only the typed "ab".
		InlineCompletionTest.type(viewer, "ab"); //$NON-NLS-1$
		waitForKinds(uri, InlineCompletionEventKind.FETCH_FIRST, InlineCompletionEventKind.VIEW,
				InlineCompletionEventKind.ACCEPT_EDIT);
		assertEquals("ab", last(uri).text()); //$NON-NLS-1$
	}

	@Test
	public void typingSomethingElseIsNotReported(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", params -> Either.forLeft(List.of(InlineCompletionTest.item(" you")))); //$NON-NLS-1$ //$NON-NLS-2$
		URI uri = uri(viewer);
		InlineCompletionTest.setCaret(viewer, 5);
		show(viewer, " you"); //$NON-NLS-1$

		// 'x' diverges from " you" at its first character.
		InlineCompletionTest.type(viewer, 'x');
		// wait until the session has ended or its ghost text starts after the typed character
		waitForAndAssertCondition(TIMEOUT, () -> InlineCompletionTest.controller(viewer).getSession() == null
				|| NullSafetyHelper.castNonNull(InlineCompletionTest.controller(viewer).getShownGhostText()).replaceStart() == 6);
		InlineCompletionTest.processEvents(200);
		assertFalse(kinds(uri).contains(InlineCompletionEventKind.ACCEPT_EDIT));
	}

	/**
	 * Inserts through the document at the start of the selection, as a paste would, so the whole
	 * text arrives as one document change rather than as keystrokes. It then moves the caret past
	 * the text and runs pending UI events.
	 */
	private static void insert(ISourceViewer viewer, String text) throws Exception {
		int caret = viewer.getSelectedRange().x;
		viewer.getDocument().replace(caret, 0, text);
		InlineCompletionTest.setCaret(viewer, caret + text.length());
		InlineCompletionTest.processEvents(0);
	}

	@Test
	public void insertingTextCloseToTheSuggestionIsReported(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", InlineCompletionTest.items(InlineCompletionTest.item(" world"))); //$NON-NLS-1$ //$NON-NLS-2$
		URI uri = uri(viewer);
		InlineCompletionTest.setCaret(viewer, 5);
		show(viewer, " world"); //$NON-NLS-1$

		// paste something that is not the suggestion, but close to it
		insert(viewer, " wurld"); //$NON-NLS-1$
		waitForKinds(uri, InlineCompletionEventKind.FETCH_FIRST, InlineCompletionEventKind.VIEW,
				InlineCompletionEventKind.ACCEPT_EDIT);
		assertEquals(" wurld", last(uri).text()); //$NON-NLS-1$
		assertNotNull(last(uri).elapsedTime());
		assertEquals(1, events(uri).stream().map(InlineCompletionEvent::uuid).distinct().count());
		InlineCompletionTest.waitForNoGhost(viewer);
	}

	@Test
	public void insertingTextCloseToTheRestOfATypedSuggestionIsReported(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", InlineCompletionTest.items(InlineCompletionTest.item(" world"))); //$NON-NLS-1$ //$NON-NLS-2$
		URI uri = uri(viewer);
		InlineCompletionTest.setCaret(viewer, 5);
		show(viewer, " world"); //$NON-NLS-1$

		InlineCompletionTest.type(viewer, ' ');
		InlineCompletionTest.waitForGhostText(viewer, "world"); //$NON-NLS-1$
		// one edit away from the rest of the suggestion
		insert(viewer, "wurld"); //$NON-NLS-1$
		waitForKinds(uri, InlineCompletionEventKind.FETCH_FIRST, InlineCompletionEventKind.VIEW,
				InlineCompletionEventKind.ACCEPT_EDIT);
		assertEquals("wurld", last(uri).text()); //$NON-NLS-1$
	}

	@Test
	public void insertingOtherTextIsNotReported(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", params -> Either.forLeft(List.of(InlineCompletionTest.item(" world")))); //$NON-NLS-1$ //$NON-NLS-2$
		URI uri = uri(viewer);
		InlineCompletionTest.setCaret(viewer, 5);
		show(viewer, " world"); //$NON-NLS-1$

		// " there" shares only the leading space with " world", which is not close enough to be
		// reported.
		insert(viewer, " there"); //$NON-NLS-1$
		InlineCompletionTest.processEvents(200);
		assertFalse(kinds(uri).contains(InlineCompletionEventKind.ACCEPT_EDIT));
	}

	@Test
	public void insertingTheStartOfTheSuggestionKeepsShowingTheRest(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello\n", InlineCompletionTest.items(InlineCompletionTest.item(" world"))); //$NON-NLS-1$ //$NON-NLS-2$
		URI uri = uri(viewer);
		InlineCompletionTest.setCaret(viewer, 5);
		show(viewer, " world"); //$NON-NLS-1$

		// inserting only the start of the suggestion is not reported yet
		insert(viewer, " wor"); //$NON-NLS-1$
		InlineCompletionTest.waitForGhostText(viewer, "ld"); //$NON-NLS-1$
		assertEquals(List.of(InlineCompletionEventKind.FETCH_FIRST, InlineCompletionEventKind.VIEW), kinds(uri));
	}
}
