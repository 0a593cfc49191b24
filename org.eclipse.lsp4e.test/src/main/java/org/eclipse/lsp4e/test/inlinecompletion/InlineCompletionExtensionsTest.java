/*
 * Checks the extension point side of inline completion through the InlineCompletionExtensions
 * singleton: event delivery to registered listeners, enablement and word detector lookup by
 * content type. The tests read or toggle static state of helper classes registered as extensions:
 * FAILED, EVENTS and the enabled flag.
 */
package org.eclipse.lsp4e.test.inlinecompletion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEvent;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEventKind;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionExtensions;
import org.eclipse.lsp4e.test.utils.AbstractTestWithProject;
import org.eclipse.lsp4e.test.utils.TestUtils;
import org.junit.jupiter.api.Test;

/**
 * The extension point based API: event listeners and word detectors registered
 * for a content type.
 */
public class InlineCompletionExtensionsTest extends AbstractTestWithProject {

	/**
	 * A fixed URI for a synthetic event; it does not belong to any file in the project.
	 */
	static final URI EVENT_URI = URI.create("file:///test.lspt");

	private final InlineCompletionExtensions extensions = InlineCompletionExtensions.getInstance();

	@Test
	public void testEventReachesListenersDespiteFailingListener() throws Exception {
		// The random uuid lets the assertions pick out this event among whatever other tests left
		// in the shared recorders.
		InlineCompletionEvent event = new InlineCompletionEvent(UUID.randomUUID(), InlineCompletionEventKind.ACCEPT_WORD,
				EVENT_URI, "word", 42l);
		// fireEvent returns a future. Waiting on it with a bound makes delivery finish before the
		// assertions, or fails with a timeout.
		this.extensions.fireEvent(event).get(5, TimeUnit.SECONDS);

		// the failing listener was invoked but its failure did not stop the delivery
		assertTrue(FailingEventListener.FAILED.contains(event.uuid()), "a listener failed on the event");
		assertEquals(List.of(event), RecordingEventListener.EVENTS.stream() //
				.filter(recorded -> recorded.uuid().equals(event.uuid())) //
				.toList());
	}

	@Test
	public void testEnablement() {
		assertTrue(this.extensions.isEnabled());

		// The flag is static and shared. The finally block restores it so that other tests keep
		// seeing inline completion enabled.
		SwitchableEnablement.enabled = false;
		try {
			assertFalse(this.extensions.isEnabled());
		} finally {
			SwitchableEnablement.enabled = true;
		}
	}

	@Test
	public void testWordDetectorOfContentType() throws Exception {
		IFile file = TestUtils.createUniqueTestFile(this.project, "my#var");
		// The lookup goes through a document opened on a project file, which allows its content
		// type to be resolved to the detector registered for it.
		IDocument document = TestUtils.openTextViewer(file).getDocument();
		assertInstanceOf(HashWordDetector.class, this.extensions.getWordDetector(document));
	}

	@Test
	public void testDefaultWordDetector() {
		// a document without a file, for which the content type cannot be resolved
		assertSame(InlineCompletionExtensions.DEFAULT_WORD_DETECTOR, this.extensions.getWordDetector(new Document("x")));
	}
}
