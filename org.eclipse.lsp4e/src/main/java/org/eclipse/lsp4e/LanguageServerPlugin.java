package org.eclipse.lsp4e;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the plug-in; its preference store holds the inline
 * completion preferences.
 */
public class LanguageServerPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "org.eclipse.lsp4e"; //$NON-NLS-1$

	private static @Nullable LanguageServerPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		LanguageServers.shutdownAll();
		plugin = null;
		super.stop(context);
	}

	public static LanguageServerPlugin getDefault() {
		LanguageServerPlugin current = plugin;
		if (current == null) {
			throw new IllegalStateException("The plug-in " + PLUGIN_ID + " is not active"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return current;
	}

	/**
	 * Logs an error with the message of its cause, the server's message for a
	 * failed request.
	 */
	public static void logError(Throwable t) {
		Throwable cause = t;
		while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
			cause = cause.getCause();
		}
		getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(cause.getMessage()), cause));
	}
}
