package org.eclipse.lsp4e.test.inlinecompletion;

import org.eclipse.lsp4e.operations.inlinecompletion.InlineCompletionEnablement;

/**
 * Reports enabled or disabled as the tests switch it.
 */
public class SwitchableEnablement implements InlineCompletionEnablement {

	/**
	 * Volatile so a switch made by the test thread is seen by whichever thread reads it.
	 */
	static volatile boolean enabled = true;

	@Override
	public boolean isEnabled() {
		return enabled;
	}
}
