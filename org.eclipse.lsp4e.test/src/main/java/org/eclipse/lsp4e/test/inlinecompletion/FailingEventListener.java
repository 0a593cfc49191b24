/*
 * Records the uuid of each inline completion event in one static concurrent set, shared by all
 * instances, then throws.
 */
package org.eclipse.lsp4e.test.inlinecompletion;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEvent;
import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEventListener;

/** Records the uuid of every event it receives, then fails. */
public class FailingEventListener implements InlineCompletionEventListener {

	static final Set<UUID> FAILED = ConcurrentHashMap.newKeySet();

	@Override
	public void handle(InlineCompletionEvent event) {
		FAILED.add(event.uuid());
		// The log listener of InlineCompletionEndOfDocumentTest skips errors with exactly this
		// message.
		throw new IllegalStateException("failing on purpose"); //$NON-NLS-1$
	}
}
