package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.LanguageServers;
import org.eclipse.lsp4e.internal.PreferenceInitializer;
import org.eclipse.ui.PlatformUI;

/**
 * The state of inline completion: whether a server of an open document offers
 * it, whether a request is running, and whether the last one failed.
 */
public final class InlineCompletionStatus {

	public enum State {
		/** No open document has a server with the capability. */
		INITIALIZING,
		/** Ready, asking while typing. */
		READY_AUTOMATIC,
		/** Ready, asking when triggered. */
		READY_MANUAL,
		/** A request is running. */
		FETCHING,
		/** The last request failed. */
		ERROR
	}

	static final String METHOD = "textDocument/inlineCompletion"; //$NON-NLS-1$

	private static final InlineCompletionStatus INSTANCE = new InlineCompletionStatus();

	private volatile State state = State.INITIALIZING;
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	private InlineCompletionStatus() {
		// on the UI thread, so that what shows the state changes with it
		LanguageServers.addListener(() -> PlatformUI.getWorkbench().getDisplay().asyncExec(this::update));
		LanguageServerPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(event -> {
			if (PreferenceInitializer.AUTOMATIC.equals(event.getProperty()) && (state == State.READY_AUTOMATIC || state == State.READY_MANUAL)) {
				setState(ready());
			}
		});
	}

	public static InlineCompletionStatus getInstance() {
		return INSTANCE;
	}

	public State getState() {
		return state;
	}

	/** Sets the state, telling the listeners if it changed. */
	public synchronized void setState(State newState) {
		if (state != newState) {
			state = newState;
			listeners.forEach(Runnable::run);
		}
	}

	public void addListener(Runnable listener) {
		listeners.add(listener);
	}

	public void removeListener(Runnable listener) {
		listeners.remove(listener);
	}

	/** @return the ready state for the current trigger mode */
	static State ready() {
		return LanguageServerPlugin.getDefault().getPreferenceStore().getBoolean(PreferenceInitializer.AUTOMATIC)
				? State.READY_AUTOMATIC
				: State.READY_MANUAL;
	}

	/** Follows the servers of the open documents and the trigger mode; a request's state stays. */
	synchronized void update() {
		if (!LanguageServers.anyDocumentHas(METHOD)) {
			setState(State.INITIALIZING);
		} else if (state != State.FETCHING && state != State.ERROR) {
			setState(ready());
		}
	}

	/** A request ended: ready again, or in error when it failed. */
	synchronized void requestEnded(boolean failed) {
		if (failed) {
			setState(State.ERROR);
		} else if (state == State.FETCHING) {
			setState(ready());
		}
	}
}
