package org.eclipse.lsp4e.test.inlinecompletion;

import static org.eclipse.lsp4e.test.inlinecompletion.InlineCompletionTest.controller;
import static org.eclipse.lsp4e.test.inlinecompletion.InlineCompletionTest.holdReplies;
import static org.eclipse.lsp4e.test.inlinecompletion.InlineCompletionTest.item;
import static org.eclipse.lsp4e.test.inlinecompletion.InlineCompletionTest.items;
import static org.eclipse.lsp4e.test.inlinecompletion.InlineCompletionTest.openEditor;
import static org.eclipse.lsp4e.test.inlinecompletion.InlineCompletionTest.processEvents;
import static org.eclipse.lsp4e.test.inlinecompletion.InlineCompletionTest.server;
import static org.eclipse.lsp4e.test.inlinecompletion.InlineCompletionTest.setCaret;
import static org.eclipse.lsp4e.test.inlinecompletion.InlineCompletionTest.type;
import static org.eclipse.lsp4e.test.inlinecompletion.InlineCompletionTest.waitForGhostText;
import static org.eclipse.lsp4e.test.utils.TestUtils.createUniqueTestFile;
import static org.eclipse.lsp4e.test.utils.TestUtils.waitForAndAssertCondition;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionStatus;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionStatus.State;
import org.eclipse.lsp4e.test.utils.AbstractTestWithProject;
import org.eclipse.lsp4e.tests.mock.MockLanguageServer;
import org.eclipse.lsp4e.tests.mock.MockLanguageServerFactory;
import org.eclipse.lsp4e.ui.UI;
import org.eclipse.lsp4j.InlineCompletionItem;
import org.eclipse.lsp4j.InlineCompletionList;
import org.eclipse.lsp4j.InlineCompletionParams;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;
import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

/**
 * Tests for {@link InlineCompletionStatus}: its lifecycle and that it is
 * driven by the inline completion requests.
 */
public class InlineCompletionStatusTest extends AbstractTestWithProject {

	/** How long to wait for the asynchronous requests to be handled. */
	private static final int TIMEOUT = 5000;

	/**
	 * The status is one shared instance, so a test that sets it directly must put it back; the
	 * listener test restores it in a finally block.
	 */
	private final InlineCompletionStatus status = InlineCompletionStatus.getInstance();

	/**
	 * Opens an editor the server will be asked for completions on.
	 */
	private ISourceViewer open(MockLanguageServerFactory factory,
			Function<InlineCompletionParams, Either<List<InlineCompletionItem>, InlineCompletionList>> responder)
			throws Exception {
		// Capabilities and the responder are set before the editor opens, so the server started
		// for that editor already has both.
		factory.withCapabilities(InlineCompletionTest::capabilities);
		factory.withConfiguration((index, server) -> server.getTextDocumentService().setInlineCompletionResponder(responder));
		ISourceViewer viewer = openEditor(createUniqueTestFile(project, "hello\n"));
		// Offset 5 is just after "hello" and before the line break, so the completion is asked for
		// at the end of the word.
		setCaret(viewer, 5);
		return viewer;
	}

	/**
	 * The status changes asynchronously, so it is polled for up to TIMEOUT rather than checked
	 * once.
	 */
	private void waitForStatus(State state) {
		waitForAndAssertCondition("status " + state, TIMEOUT, () -> assertEquals(state, this.status.getState()));
	}

	/**
	 * Fails the request with the given error code.
	 */
	private static Either<List<InlineCompletionItem>, InlineCompletionList> failure(ResponseErrorCode code) {
		// Never returns: the return type only lets it stand in a responder's conditional. The
		// thrown exception makes the request fail with the given code.
		throw new ResponseErrorException(new ResponseError(code, "mock inline completion failure", null));
	}

	/**
	 * Test that the status is {@link State#READY_AUTOMATIC} once there is a server
	 * supporting inline completions, and that it is {@link State#FETCHING} while a
	 * request is being handled.
	 */
	@Test
	public void readyOnceAServerHasTheCapabilityAndFetchingDuringARequest(MockLanguageServerFactory factory)
			throws Exception {
		ISourceViewer viewer = open(factory, items(item(" world")));
		waitForStatus(State.READY_AUTOMATIC);

		// A request, once handled, makes the status ready again
		CompletableFuture<Void> replies = holdReplies(factory);
		controller(viewer).trigger();
		waitForStatus(State.FETCHING);
		replies.complete(null);
		waitForStatus(State.READY_AUTOMATIC);
		waitForGhostText(viewer, " world");
	}

	/**
	 * Test that the status stays {@link State#INITIALIZING} while there is no
	 * server supporting inline completions
	 */
	@Test
	public void aServerWithoutTheCapabilityStaysInitializing(MockLanguageServerFactory factory) throws Exception {
		// The default capabilities have no inline completion support, so no server is known to
		// support it.
		factory.withCapabilities(MockLanguageServer::defaultServerCapabilities);
		ISourceViewer viewer = openEditor(createUniqueTestFile(project, "hello\n"));

		// The server is not known to have the capability, so there is nothing to
		// show for
		controller(viewer).trigger();
		// Nothing is expected to change, so there is no condition to wait for; a fixed spell of
		// event processing gives a wrong change time to show.
		processEvents(300);
		assertEquals(State.INITIALIZING, this.status.getState());
	}

	/**
	 * Test that a failed request makes the status an error, and that the status
	 * recovers when the next request succeeds.
	 */
	@Test
	public void aFailedRequestIsAnErrorUntilOneSucceeds(MockLanguageServerFactory factory) throws Exception {
		// Flipped before the second request so the same responder first fails and then succeeds.
		AtomicBoolean fail = new AtomicBoolean(true);
		ISourceViewer viewer = open(factory, params -> fail.get() ? failure(ResponseErrorCode.InternalError)
				: Either.forLeft(List.of(item(" world"))));
		waitForStatus(State.READY_AUTOMATIC);

		controller(viewer).trigger();
		waitForStatus(State.ERROR);

		// The next request succeeds: the error gives way…
		fail.set(false);
		// Held only after the flag is cleared, so the status can be seen going from ERROR through
		// FETCHING.
		CompletableFuture<Void> replies = holdReplies(factory);
		controller(viewer).trigger();
		waitForStatus(State.FETCHING);
		replies.complete(null);
		waitForStatus(State.READY_AUTOMATIC);
	}

	/**
	 * Test that a request failing because the content was modified is not an
	 * error.
	 */
	@Test
	public void anOutdatedRequestIsNoError(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, params -> failure(ResponseErrorCode.ContentModified));
		waitForStatus(State.READY_AUTOMATIC);

		// Waiting until the server has this request proves the failure was actually sent back
		// before the status is checked.
		ConcurrentLinkedQueue<InlineCompletionParams> requests = server(factory)
				.getTextDocumentService().inlineCompletionRequests;
		controller(viewer).trigger();
		waitForAndAssertCondition(TIMEOUT, () -> !requests.isEmpty());
		// Lets the ContentModified reply be handled; the status must then still be
		// READY_AUTOMATIC, not ERROR.
		processEvents(300);
		assertEquals(State.READY_AUTOMATIC, this.status.getState());
	}

	/**
	 * Test that cancelling a request puts the status back to where it was before.
	 */
	@Test
	public void cancellingEndsFetching(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, items(item(" world")));
		waitForStatus(State.READY_AUTOMATIC);

		CompletableFuture<Void> replies = holdReplies(factory);
		controller(viewer).trigger();
		waitForStatus(State.FETCHING);

		// Escape cancels the request that is in flight
		type(viewer, SWT.ESC);
		// The status is back before the held reply arrives, so the cancellation alone ends
		// FETCHING.
		waitForStatus(State.READY_AUTOMATIC);
		// The late reply to the cancelled request must not change the status again.
		replies.complete(null);
		processEvents(200);
		assertEquals(State.READY_AUTOMATIC, this.status.getState());
	}

	/**
	 * Test that the status is {@link State#INITIALIZING} once the editor is closed.
	 */
	@Test
	public void closingTheEditorLeavesNothingToBeReadyFor(MockLanguageServerFactory factory) throws Exception {
		// No items are needed: the status depends only on the capability.
		open(factory, items());
		waitForStatus(State.READY_AUTOMATIC);

		// Closed without saving, so no dialog can block the test.
		UI.getActivePage().closeEditor(UI.getActivePage().getActiveEditor(), false);
		waitForStatus(State.INITIALIZING);
	}

	/**
	 * Test that listeners get notified when the status actually changes, and only
	 * then.
	 */
	@Test
	public void listenersAreNotifiedOfChangesOnly() {
		AtomicInteger first = new AtomicInteger();
		AtomicInteger second = new AtomicInteger();
		Runnable listenFirst = first::incrementAndGet;
		Runnable listenSecond = second::incrementAndGet;

		// Kept so the shared status can be restored in the finally block.
		State initial = this.status.getState();
		// Set before the listeners are added, so the call that follows is a change to the same
		// state.
		this.status.setState(State.INITIALIZING);
		this.status.addListener(listenFirst);
		this.status.addListener(listenSecond);

		try {
			// Setting the same status does not notify
			this.status.setState(State.INITIALIZING);
			assertEquals(0, first.get());

			// Setting a different status notifies all listeners
			this.status.setState(State.READY_AUTOMATIC);
			assertEquals(1, first.get());
			assertEquals(1, second.get());

			// A removed listener is not notified anymore
			this.status.removeListener(listenFirst);
			this.status.setState(State.ERROR);
			assertEquals(1, first.get());
			assertEquals(2, second.get());
		} finally {
			// Both listeners are removed here as well, so a failed assertion cannot leave them on
			// the shared status.
			this.status.removeListener(listenFirst);
			this.status.removeListener(listenSecond);
			this.status.setState(initial);
		}
	}
}
