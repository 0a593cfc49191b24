/*
 * Adds each inline completion event passed to handle to one static list that all instances share,
 * so tests can read the events afterwards.
 */
package org.eclipse.lsp4e.test.inlinecompletion;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEvent;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEventListener;

/** Records every event it receives. */
public class RecordingEventListener implements InlineCompletionEventListener {

	/**
	 * A copy-on-write list lets events be added on one thread while a test iterates the list on
	 * another.
	 */
	static final List<InlineCompletionEvent> EVENTS = new CopyOnWriteArrayList<>();

	@Override
	public void handle(InlineCompletionEvent event) {
		EVENTS.add(event);
	}
}
