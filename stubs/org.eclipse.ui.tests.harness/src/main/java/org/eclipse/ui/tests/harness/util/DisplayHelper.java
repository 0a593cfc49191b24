/*
 * Stands in for the class of the same name in the Eclipse Platform UI test harness
 * (bundle org.eclipse.ui.tests.harness), which is not served on Maven Central. Only the
 * method these tests call is here; it is compiled into the test plug-in from this folder.
 */
package org.eclipse.ui.tests.harness.util;

import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Display;

/**
 * Runs the event loop of a display for a while.
 */
public final class DisplayHelper {

	private DisplayHelper() {
	}

	/**
	 * Runs the event loop of {@code display} for {@code millis} milliseconds: dispatches the
	 * events that come, and sleeps while there are none, never past the end of that time. With
	 * {@code 0} it dispatches the events that are pending and returns. To be called in the
	 * display's thread.
	 */
	public static void sleep(Display display, long millis) {
		long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
		while (true) {
			while (display.readAndDispatch()) {
				// dispatches all that is pending, also past the deadline
			}
			long left = deadline - System.nanoTime();
			if (left <= 0) {
				return;
			}
			// Display.sleep returns on the next event; this timer is one, so that the sleep ends
			// by the deadline when nothing else comes.
			Runnable wake = () -> {
				// only wakes the display up
			};
			display.timerExec((int) Math.min(Integer.MAX_VALUE, Math.max(1, TimeUnit.NANOSECONDS.toMillis(left))), wake);
			try {
				display.sleep();
			} finally {
				display.timerExec(-1, wake);
			}
		}
	}
}
