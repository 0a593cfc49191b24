/*
 * Checks what reaches a mock server's didChange when an open document is edited. One helper opens
 * a file for a server declaring the given sync kind, makes one edit and returns the first recorded
 * change, and each test checks that change for one sync kind: an incremental server gets the
 * replaced range with the new text, and a full server gets the whole new text with no range.
 */
package org.eclipse.lsp4e.test;

import static org.eclipse.lsp4e.test.utils.TestUtils.waitForAndAssertCondition;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.lsp4e.LanguageServers;
import org.eclipse.lsp4e.test.utils.AbstractTestWithProject;
import org.eclipse.lsp4e.test.utils.TestUtils;
import org.eclipse.lsp4e.tests.mock.MockLanguageServer;
import org.eclipse.lsp4e.tests.mock.MockLanguageServerFactory;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.junit.jupiter.api.Test;

/** The changes of a document reach its server as the server asks for them. */
public class DocumentSyncTest extends AbstractTestWithProject {

	private static final int TIMEOUT = 5000;

	/** Opens "ab\ncd\n" for a server with the given sync, replaces "d" with "XY", and returns the change sent. */
	private DidChangeTextDocumentParams replace(MockLanguageServerFactory factory, TextDocumentSyncKind sync) throws Exception {
		// The capabilities are set before the file is opened, as only servers started afterwards
		// answer initialize with them.
		factory.withCapabilities(() -> {
			ServerCapabilities capabilities = MockLanguageServer.defaultServerCapabilities();
			capabilities.setTextDocumentSync(sync);
			return capabilities;
		});
		IDocument document = TestUtils.openTextViewer(TestUtils.createUniqueTestFile(project, "ab\ncd\n")).getDocument(); //$NON-NLS-1$
		// Editing before a server is connected could leave no didChange to wait for.
		waitForAndAssertCondition(TIMEOUT, () -> LanguageServers.forDocument(document).anyMatching());
		document.replace(4, 1, "XY"); //$NON-NLS-1$
		// didChange is a notification handled on the server's threads, hence the wait.
		waitForAndAssertCondition(TIMEOUT, () -> !factory.getServer().getTextDocumentService().changes.isEmpty());
		return factory.getServer().getTextDocumentService().changes.peek();
	}

	@Test
	public void anIncrementalServerGetsTheRangeReplaced(MockLanguageServerFactory factory) throws Exception {
		DidChangeTextDocumentParams params = replace(factory, TextDocumentSyncKind.Incremental);
		// The first change after opening is expected as version 1.
		assertEquals(1, params.getTextDocument().getVersion());
		assertEquals(List.of(new TextDocumentContentChangeEvent(new Range(new Position(1, 1), new Position(1, 2)), "XY")), //$NON-NLS-1$
				params.getContentChanges());
	}

	@Test
	public void aFullServerGetsTheWholeText(MockLanguageServerFactory factory) throws Exception {
		TextDocumentContentChangeEvent change = replace(factory, TextDocumentSyncKind.Full).getContentChanges().get(0);
		// A null range marks the change as the document's whole text.
		assertNull(change.getRange());
		assertEquals("ab\ncXY\n", change.getText()); //$NON-NLS-1$
	}
}
