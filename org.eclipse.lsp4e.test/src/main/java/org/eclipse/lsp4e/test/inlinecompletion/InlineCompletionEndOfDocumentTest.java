package org.eclipse.lsp4e.test.inlinecompletion;

import static org.eclipse.lsp4e.test.inlinecompletion.InlineCompletionTest.controller;
import static org.eclipse.lsp4e.test.inlinecompletion.InlineCompletionTest.item;
import static org.eclipse.lsp4e.test.inlinecompletion.InlineCompletionTest.items;
import static org.eclipse.lsp4e.test.inlinecompletion.InlineCompletionTest.processEvents;
import static org.eclipse.lsp4e.test.inlinecompletion.InlineCompletionTest.setCaret;
import static org.eclipse.lsp4e.test.inlinecompletion.InlineCompletionTest.type;
import static org.eclipse.lsp4e.test.inlinecompletion.InlineCompletionTest.waitForGhostText;
import static org.eclipse.lsp4e.test.utils.TestUtils.createUniqueTestFile;
import static org.eclipse.lsp4e.test.utils.TestUtils.waitForAndAssertCondition;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.lsp4e.test.utils.AbstractTestWithProject;
import org.eclipse.lsp4e.tests.mock.MockLanguageServerFactory;
import org.eclipse.lsp4j.InlineCompletionItem;
import org.eclipse.lsp4j.InlineCompletionList;
import org.eclipse.lsp4j.InlineCompletionParams;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.junit.jupiter.api.Test;

/** A suggestion at the end of a document with no line delimiter after its last line. */
public class InlineCompletionEndOfDocumentTest extends AbstractTestWithProject {

	private static final String TEXT = "hello world\nhello there friend\n\tcount = count + 1\n"; //$NON-NLS-1$

	/**
	 * Typing through the suggestion, Tab and undo log no error and leave every line laid out whole,
	 * once the editor folds the indented line and so shows the document through a projection.
	 */
	@Test
	public void typingAcceptingAndUndoingAtTheEndLeaveTheLinesWhole(MockLanguageServerFactory factory) throws Exception {
		// the whole of the last line over what is typed of it
		ISourceViewer viewer = open(factory, TEXT,
				params -> Either.forLeft(List.of(item("hello there friend", 3, 0, params.getPosition().getCharacter())))); //$NON-NLS-1$
		waitForAndAssertCondition(5_000, () -> ((ProjectionViewer) viewer).getProjectionAnnotationModel().getAnnotationIterator().hasNext());
		processEvents(100);
		List<IStatus> errors = new CopyOnWriteArrayList<>();
		ILogListener listener = (status, plugin) -> {
			// the test plug-in's FailingEventListener fails on purpose
			if (status.getSeverity() == IStatus.ERROR && !"failing on purpose".equals(status.getMessage())) { //$NON-NLS-1$
				errors.add(status);
			}
		};
		Platform.addLogListener(listener);
		try {
			setCaret(viewer, TEXT.length());
			controller(viewer).trigger();
			waitForGhostText(viewer, "hello there friend"); //$NON-NLS-1$
			type(viewer, "hel"); //$NON-NLS-1$
			waitForGhostText(viewer, "lo there friend"); //$NON-NLS-1$
			type(viewer, '\t');
			assertEquals(TEXT + "hello there friend", viewer.getDocument().get()); //$NON-NLS-1$
			((ITextOperationTarget) viewer).doOperation(ITextOperationTarget.UNDO);
			assertEquals(TEXT + "hel", viewer.getDocument().get()); //$NON-NLS-1$
			processEvents(100);

			StyledText widget = viewer.getTextWidget();
			GC gc = new GC(widget);
			try {
				for (int line = 0; line < widget.getLineCount(); line++) {
					String text = widget.getLine(line).replace("\t", " ".repeat(widget.getTabs())); //$NON-NLS-1$ //$NON-NLS-2$
					int start = widget.getOffsetAtLine(line);
					assertEquals(gc.textExtent(text).x, widget.getLocationAtOffset(start + widget.getLine(line).length()).x - widget.getLocationAtOffset(start).x,
							"the width of line " + line); //$NON-NLS-1$
				}
			} finally {
				gc.dispose();
			}
			assertEquals(List.of(), errors);
		} finally {
			Platform.removeLogListener(listener);
		}
	}

	/**
	 * Asked for before the hidden rest of the last line, the first row is drawn where the document ends,
	 * which stays on the caret's row.
	 */
	@Test
	public void theFirstRowStaysOnTheCaretsRowAfterTheHiddenRestOfTheLastLine(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello there friend\nhel)", items(item("lo there friend\n\tcount = count + 1"))); //$NON-NLS-1$ //$NON-NLS-2$
		setCaret(viewer, 22);
		controller(viewer).trigger();
		waitForGhostText(viewer, "lo there friend\n\tcount = count + 1"); //$NON-NLS-1$
		StyledText widget = viewer.getTextWidget();
		// ")" is hidden, so the document ends where the caret is
		waitForAndAssertCondition(5_000, () -> assertEquals(widget.getLocationAtOffset(22), widget.getLocationAtOffset(widget.getCharCount())));
	}

	/** Typing through a suggestion before the rest of the last line leaves no room after what is typed first. */
	@Test
	public void typingThroughBeforeTheRestOfTheLastLineLeavesTheTypedTextTogether(MockLanguageServerFactory factory) throws Exception {
		ISourceViewer viewer = open(factory, "hello there friend\n)", //$NON-NLS-1$
				params -> Either.forLeft(List.of(item("hello there friend", 1, 0, params.getPosition().getCharacter())))); //$NON-NLS-1$
		setCaret(viewer, 19);
		type(viewer, 'h');
		controller(viewer).trigger();
		waitForGhostText(viewer, "ello there friend"); //$NON-NLS-1$
		waitForAndAssertCondition(5_000, () -> controller(viewer).isGhostPainted());
		type(viewer, 'e');
		waitForGhostText(viewer, "llo there friend"); //$NON-NLS-1$
		StyledText widget = viewer.getTextWidget();
		// the typed "e" stands below the "e" of "hello there friend"
		waitForAndAssertCondition(5_000, () -> assertEquals(widget.getLocationAtOffset(1).x, widget.getLocationAtOffset(20).x));
	}

	/** Opens the text with a server that answers inline completion requests with {@code responder}. */
	private ISourceViewer open(MockLanguageServerFactory factory, String text,
			Function<InlineCompletionParams, Either<List<InlineCompletionItem>, InlineCompletionList>> responder) throws Exception {
		factory.withCapabilities(InlineCompletionTest::capabilities);
		factory.withConfiguration((index, server) -> server.getTextDocumentService().setInlineCompletionResponder(responder));
		return InlineCompletionTest.openEditor(createUniqueTestFile(project, "lspt", text)); //$NON-NLS-1$
	}
}
