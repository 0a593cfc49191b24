package org.eclipse.lsp4e.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The connection to a language server, contributed with the server through
 * the {@code org.eclipse.lsp4e.languageServer} extension point: a new instance
 * for each start of the server.
 */
public interface StreamConnectionProvider {

	void start() throws IOException;

	/** @return what the server writes */
	InputStream getInputStream();

	/** @return what the server reads */
	OutputStream getOutputStream();

	void stop();
}
