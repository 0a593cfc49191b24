package org.eclipse.lsp4e.internal;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.lsp4e.LanguageServerPlugin;

/** The defaults of the plug-in's preferences. */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/** Whether suggestions are asked for while typing. */
	public static final String AUTOMATIC = "inlineCompletion.automatic"; //$NON-NLS-1$
	/** How long typing must pause, in ms, before a suggestion is asked for. */
	public static final String DELAY = "inlineCompletion.delay"; //$NON-NLS-1$
	/** Whether accepting a suggestion asks for the next one. */
	public static final String FOLLOW_UP = "inlineCompletion.followUp"; //$NON-NLS-1$

	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore store = LanguageServerPlugin.getDefault().getPreferenceStore();
		store.setDefault(AUTOMATIC, true);
		store.setDefault(DELAY, 300);
		store.setDefault(FOLLOW_UP, true);
	}
}
