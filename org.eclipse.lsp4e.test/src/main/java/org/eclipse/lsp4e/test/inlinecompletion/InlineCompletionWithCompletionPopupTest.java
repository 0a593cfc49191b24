/*
 * Checks inline completion while the content assist popup is open, using mock language servers.
 * Each test configures the mock factory with inline completion capabilities, a completion list and
 * a responder built on respond, then opens a file, places the caret and triggers content assist.
 * From there it either inspects the requests the mock server recorded or waits for the ghost text
 * the editor shows. The preferences set before each test make inline completion fire automatically
 * after a short delay, and they are restored afterwards.
 */
package org.eclipse.lsp4e.test.inlinecompletion;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionSession;
import org.eclipse.lsp4e.test.utils.AbstractTestWithProject;
import org.eclipse.lsp4e.test.utils.TestUtils;
import org.eclipse.lsp4e.tests.mock.MockLanguageServerFactory;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.InlineCompletionItem;
import org.eclipse.lsp4j.InlineCompletionParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SelectedCompletionInfo;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Inline completion while the content assist proposal popup is open.
 */
public class InlineCompletionWithCompletionPopupTest extends AbstractTestWithProject {

    /**
     * Upper bound handed to every wait in this class, so a missing request or ghost fails the test
     * instead of hanging it.
     */
    private static final int TIMEOUT = 5000;

    /**
     * This is the plugin's shared preference store, so values set here stay in effect for later
     * tests unless they are reset.
     */
    private final IPreferenceStore store = LanguageServerPlugin.getDefault().getPreferenceStore();

    @BeforeEach
    public void setUpPreferences() {
        // Automatic triggering with a 20 delay lets requests start from caret moves and popup
        // changes alone, with no explicit command.
        store.setValue("inlineCompletion.automatic", true);
        store.setValue("inlineCompletion.delay", 20);
        store.setValue("inlineCompletion.followUp", false);
    }

    @AfterEach
    public void resetPreferences() {
        // Restoring every key that setUpPreferences changed keeps other test classes on the
        // default settings.
        store.setToDefault("inlineCompletion.automatic");
        store.setToDefault("inlineCompletion.delay");
        store.setToDefault("inlineCompletion.followUp");
    }

    private static CompletionItem completion(String label, String newText, int start, int end) {
        CompletionItem item = new CompletionItem(label);
        item.setTextEdit(Either.forLeft(new TextEdit(new Range(new Position(0, start), new Position(0, end)), newText)));
        return item;
    }

    /** Echoes what the editor selected, so the ghost is predictable. */
    private static List<InlineCompletionItem> respond(InlineCompletionParams params) {
        // With no selected proposal the answer is "// plain" inserted at column 8, which marks
        // requests sent without the popup's selection.
        SelectedCompletionInfo selected = params.getContext().getSelectedCompletionInfo();
        if (selected == null) {
            return List.of(InlineCompletionTest.item("// plain", 0, 8, 8));
        }
        // The selection is echoed with "()" added over the same range; selected ".log" at 7 to 8
        // gives ".log()", and since the dot is already in the text the ghost shows "log()".
        return List.of(InlineCompletionTest.item(selected.getText() + "()", selected.getRange().getStart().getLine(),
                selected.getRange().getStart().getCharacter(), selected.getRange().getEnd().getCharacter()));
    }

    /** Opens `console.` with the caret after the dot and the content assist popup open. */
    private ISourceViewer openWithPopup(MockLanguageServerFactory factory) throws Exception {
        factory.withCapabilities(InlineCompletionTest::capabilities);
        factory.withConfiguration((__, server) -> {
            server.setCompletionList(new CompletionList(false, List.of(completion(".log", ".log", 7, 8))));
            server.getTextDocumentService().setInlineCompletionResponder(params -> Either.forLeft(respond(params)));
        });

        ISourceViewer viewer = InlineCompletionTest.openEditor(TestUtils.createUniqueTestFile(project, "console.\n"));
        // Offset 8 is just after the dot, because "console" has seven characters.
        InlineCompletionTest.setCaret(viewer, 8);
        ((ITextOperationTarget) viewer).doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
        // Returns without waiting, so each caller waits for the request or ghost it needs.
        return viewer;
    }

    @Test
    public void selectedProposalIsSentAndExtended(MockLanguageServerFactory factory) throws Exception {
        ISourceViewer viewer = openWithPopup(factory);

        // Requests may also be sent without a selection, so the test waits for any request that
        // has one and then checks the first such request.
        TestUtils.waitForAndAssertCondition(TIMEOUT, () -> factory.getServer().getTextDocumentService()
                .inlineCompletionRequests.stream().anyMatch(request -> request.getContext().getSelectedCompletionInfo() != null));
        SelectedCompletionInfo selected = factory.getServer().getTextDocumentService().inlineCompletionRequests.stream()
                .map(request -> request.getContext().getSelectedCompletionInfo()).filter(Objects::nonNull).findFirst().orElseThrow();
        Assertions.assertEquals(".log", selected.getText());
        // The sent range matches the proposal's text edit range, 7 to 8.
        Assertions.assertEquals(new Range(new Position(0, 7), new Position(0, 8)), selected.getRange());

        // The ghost is the reply ".log()" minus the dot already in the document.
        InlineCompletionTest.waitForGhostText(viewer, "log()");
    }

    @Test
    public void typingWhileThePopupIsOpenTypesThroughTheGhostText(MockLanguageServerFactory factory) throws Exception {
        factory.withCapabilities(InlineCompletionTest::capabilities);
        factory.withConfiguration((__, server) -> {
            server.setCompletionList(new CompletionList(false, List.of(completion(".log", ".log", 7, 8))));
            server.getTextDocumentService().setInlineCompletionResponder(params -> Either.forLeft(respond(params)));
        });

        ISourceViewer viewer = InlineCompletionTest.openEditor(TestUtils.createUniqueTestFile(project, "console.\n"));
        InlineCompletionTest.setCaret(viewer, 8);
        ((ITextOperationTarget) viewer).doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
        // A Shift key press that carries no text.
        Event shiftDown = new Event();
        shiftDown.widget = viewer.getTextWidget();
        shiftDown.keyCode = SWT.SHIFT;
        // The ghost must still appear after a key press that types nothing.
        viewer.getTextWidget().notifyListeners(SWT.KeyDown, shiftDown);
        InlineCompletionTest.waitForGhostText(viewer, "log()");

        // Typing with the popup still open edits the text and shortens the ghost without a new request.
        ConcurrentLinkedQueue<InlineCompletionParams> requests = factory.getServer().getTextDocumentService().inlineCompletionRequests;
        // Request count before typing; the final assertion compares against it.
        int sent = requests.size();

        // 'l' matches the first character of the ghost "log()", so the ghost should shrink to
        // "og()".
        InlineCompletionTest.type(viewer, 'l');
        TestUtils.waitForAndAssertCondition(TIMEOUT, () -> Assertions.assertEquals("console.l\n", viewer.getDocument().get()));
        InlineCompletionTest.waitForGhostText(viewer, "og()");
        // Processing events for a while gives any late request or reply the chance to replace the
        // ghost before it is checked again.
        InlineCompletionTest.processEvents(200);
        InlineCompletionTest.waitForGhostText(viewer, "og()");

        Assertions.assertEquals(sent, requests.size(), "typing through the ghost text sends no request");
    }

    @Test
    public void selectedProposalIsSentAlsoWhenItReplacesTheTypedText(MockLanguageServerFactory factory) throws Exception {
        factory.withCapabilities(InlineCompletionTest::capabilities);
        factory.withConfiguration((__, server) -> {
            // The edit spans columns 7 to 9, which covers ".L", so the proposal replaces the typed
            // text rather than only extending it.
            server.setCompletionList(new CompletionList(false, List.of(completion(".log", ".log", 7, 9))));
            server.getTextDocumentService().setInlineCompletionResponder(params -> Either.forLeft(respond(params)));
        });

        // The proposal rewrites `.L` instead of extending the word.
        ISourceViewer viewer = InlineCompletionTest.openEditor(TestUtils.createUniqueTestFile(project, "console.L\n"));
        // Offset 9 is after the "L".
        InlineCompletionTest.setCaret(viewer, 9);
        ((ITextOperationTarget) viewer).doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);

        TestUtils.waitForAndAssertCondition(TIMEOUT, () -> factory.getServer().getTextDocumentService()
                .inlineCompletionRequests.stream().anyMatch(request -> request.getContext().getSelectedCompletionInfo() != null));
        SelectedCompletionInfo selected = factory.getServer().getTextDocumentService().inlineCompletionRequests.stream()
                .map(request -> request.getContext().getSelectedCompletionInfo()).filter(Objects::nonNull).findFirst().orElseThrow();
        Assertions.assertEquals(".log", selected.getText());
        // The sent range is the replaced span, 7 to 9, not just the caret position.
        Assertions.assertEquals(new Range(new Position(0, 7), new Position(0, 9)), selected.getRange());

        // No ghost is shown for a selection that replaces the typed text.
        InlineCompletionTest.processEvents(200);
        // The responder would answer ".log()" over 7 to 9, but no ghost is shown for it.
        Assertions.assertNull(InlineCompletionTest.controller(viewer).getShownGhostText());
    }

    @Test
    public void applyingTheProposalKeepsWhatTheGhostAddsToIt(MockLanguageServerFactory factory) throws Exception {
        ISourceViewer viewer = openWithPopup(factory);
        InlineCompletionTest.waitForGhostText(viewer, "log()");

        // The textEdit rewrites the word into `.log`; the part of the ghost that is left after this is `()`.
        InlineCompletionTest.type(viewer, '\r');
        TestUtils.waitForAndAssertCondition(TIMEOUT, () -> Assertions.assertEquals("console.log\n", viewer.getDocument().get()));
        // The reply ".log()" minus the applied ".log" leaves "()".
        InlineCompletionTest.waitForGhostText(viewer, "()");

        // Tab accepts the ghost once it is painted.
        TestUtils.waitForAndAssertCondition(TIMEOUT, () -> InlineCompletionTest.controller(viewer).isGhostPainted());
        InlineCompletionTest.type(viewer, '\t');
        Assertions.assertEquals("console.log()\n", viewer.getDocument().get());
    }

    @Test
    public void closingThePopupDropsTheSelectionBoundGhost(MockLanguageServerFactory factory) throws Exception {
        ISourceViewer viewer = openWithPopup(factory);
        InlineCompletionTest.waitForGhostText(viewer, "log()");

        // Escape closes the popup; the next request has no selection, and the server answers with
        // the fallback at column 8.
        InlineCompletionTest.type(viewer, SWT.ESC);

        // The last request carries no selection, so the server answers with the plain fallback.
        InlineCompletionTest.waitForGhostText(viewer, "// plain");
        // The queue is copied into a list so its last element can be read by index.
        List<InlineCompletionParams> requests = List.copyOf(factory.getServer().getTextDocumentService().inlineCompletionRequests);
        Assertions.assertNull(requests.get(requests.size() - 1).getContext().getSelectedCompletionInfo());
    }

    @Test
    public void closingThePopupDuringARequestDropsItsReply(MockLanguageServerFactory factory) throws Exception {
        factory.withCapabilities(InlineCompletionTest::capabilities);
        // Inline completion replies are held until this future completes, so a request can be
        // abandoned while it is still unanswered.
        CompletableFuture<Void> replies = new CompletableFuture<>();
        factory.withConfiguration((__, server) -> {
            server.setCompletionList(new CompletionList(false, List.of(completion(".log", ".log", 7, 8))));
            server.getTextDocumentService().setInlineCompletionResponder(params -> Either.forLeft(respond(params)));
            server.getTextDocumentService().holdInlineCompletionsUntil(replies);
        });

        ISourceViewer viewer = InlineCompletionTest.openEditor(TestUtils.createUniqueTestFile(project, "console.\n"));
        InlineCompletionTest.setCaret(viewer, 8);
        ((ITextOperationTarget) viewer).doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);

        ConcurrentLinkedQueue<InlineCompletionParams> requests = factory.getServer().getTextDocumentService().inlineCompletionRequests;
        // Waits until the selection-bound request has reached the server before the popup is
        // closed.
        TestUtils.waitForAndAssertCondition(TIMEOUT, () -> requests.stream()
                .anyMatch(request -> request.getContext().getSelectedCompletionInfo() != null));

        // The request is on the wire and not yet answered when the proposal is abandoned.
        InlineCompletionTest.type(viewer, SWT.ESC);
        // Exactly one cancelled inline completion request shows that the pending selection-bound
        // request was cancelled when Escape was typed.
        TestUtils.waitForAndAssertCondition(TIMEOUT, () -> factory.cancelledRequests("textDocument/inlineCompletion") == 1);
        // The held replies are released only after the cancellation, so the reply to the cancelled
        // request arrives late and must not appear as ghost text.
        replies.complete(null);

        // Only the fallback without a selection is shown.
        InlineCompletionTest.waitForGhostText(viewer, "// plain");
    }

    @Test
    public void selectingAnotherProposalAsksForItsInlineCompletion(MockLanguageServerFactory factory) throws Exception {
        factory.withCapabilities(InlineCompletionTest::capabilities);
        factory.withConfiguration((__, server) -> {
            // Both proposals replace columns 7 to 8, so their ghosts differ only in the proposal
            // text.
            server.setCompletionList(new CompletionList(false,
                    List.of(completion(".log", ".log", 7, 8), completion(".warn", ".warn", 7, 8))));
            server.getTextDocumentService().setInlineCompletionResponder(params -> Either.forLeft(respond(params)));
        });

        ISourceViewer viewer = InlineCompletionTest.openEditor(TestUtils.createUniqueTestFile(project, "console.\n"));
        InlineCompletionTest.setCaret(viewer, 8);
        ((ITextOperationTarget) viewer).doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
        InlineCompletionTest.waitForGhostText(viewer, "log()");

        // Moving to the second proposal must send another request bound to it, or the ghost keeps completing `log`.
        StyledText widget = viewer.getTextWidget();
        Event down = new Event();
        down.widget = widget;
        down.keyCode = SWT.ARROW_DOWN;
        // Arrow down in the text widget moves the popup's selection to the second proposal,
        // ".warn".
        widget.notifyListeners(SWT.KeyDown, down);

        // ".warn()" minus the existing dot gives "warn()".
        InlineCompletionTest.waitForGhostText(viewer, "warn()");
    }

    @Test
    public void applyingTheProposalKeepsTheInlineCompletionsOfAllServers(MockLanguageServerFactory factory) throws Exception {
        factory.withCapabilities(InlineCompletionTest::capabilities);
        factory.withConfiguration((index, server) -> {
            server.setCompletionList(new CompletionList(false, List.of(completion(".log", ".log", 7, 8))));
            // Each server's suffix carries its index.
            server.getTextDocumentService().setInlineCompletionResponder(params -> {
                SelectedCompletionInfo selected = params.getContext().getSelectedCompletionInfo();
                // For example server 0 answers ".log(0)" over 7 to 8; requests without a selection
                // get an empty list, so only selection-bound replies add items.
                return Either.forLeft(selected == null ? List.of() : List.of(InlineCompletionTest.item(selected.getText() + "(" + index + ")", 0, 7, 8)));
            });
        });

        // Two servers answer for the same position.
        ISourceViewer viewer = InlineCompletionTest.openEditor(TestUtils.createUniqueTestFile(project, "lsptmultils", "console.\n"));
        // Both servers must be running before content assist is triggered, or only one would
        // answer.
        TestUtils.waitForAndAssertCondition(TIMEOUT, () -> factory.getServerCount() == 2);

        InlineCompletionTest.setCaret(viewer, 8);
        ((ITextOperationTarget) viewer).doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
        // A session size of 2 means the results of both servers were collected while the popup was
        // open.
        TestUtils.waitForAndAssertCondition(TIMEOUT, () -> {
            InlineCompletionSession session = InlineCompletionTest.controller(viewer).getSession();
            Assertions.assertNotNull(session);
            Assertions.assertEquals(2, session.size());
        });

        // Applying the proposal keeps the results of both servers.
        InlineCompletionTest.type(viewer, '\r');
        TestUtils.waitForAndAssertCondition(TIMEOUT, () -> Assertions.assertEquals("console.log\n", viewer.getDocument().get()));
        // The size is still 2 after the edit, so applying the proposal does not drop the results
        // of either server.
        TestUtils.waitForAndAssertCondition(TIMEOUT, () -> {
            InlineCompletionSession session = InlineCompletionTest.controller(viewer).getSession();
            Assertions.assertNotNull(session);
            Assertions.assertEquals(2, session.size());
        });
    }
}
