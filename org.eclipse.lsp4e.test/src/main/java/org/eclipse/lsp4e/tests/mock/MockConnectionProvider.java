package org.eclipse.lsp4e.tests.mock;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.lsp4e.server.StreamConnectionProvider;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * The connection of the test plug-in's language servers: each start makes a new
 * {@link MockLanguageServer} of the {@link MockLanguageServerFactory#current} factory, and
 * connects it in this process through two pipes.
 */
public final class MockConnectionProvider implements StreamConnectionProvider {

	private InputStream inputStream;
	private OutputStream outputStream;
	private OutputStream serverOutput;
	private ExecutorService executor;

	@Override
	public void start() throws IOException {
		MockLanguageServerFactory factory = MockLanguageServerFactory.current;
		MockLanguageServer server = factory.createServer();
		// java.nio pipes rather than PipedInputStream, which fails once a thread that wrote to it
		// has ended.
		Pipe toServer = Pipe.open();
		Pipe toClient = Pipe.open();
		InputStream serverInput = new ClosingAtEndInputStream(Channels.newInputStream(toServer.source()));
		this.serverOutput = new InterruptTolerantOutputStream(Channels.newOutputStream(toClient.sink()));
		this.inputStream = new ClosingAtEndInputStream(Channels.newInputStream(toClient.source()));
		this.outputStream = new InterruptTolerantOutputStream(Channels.newOutputStream(toServer.sink()));
		this.executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "Mock language server"); //$NON-NLS-1$
			// Keeps no JVM alive whose test run is over.
			thread.setDaemon(true);
			return thread;
		});
		Launcher<LanguageClient> launcher = new Launcher.Builder<LanguageClient>()
				.setLocalService(server)
				.setRemoteInterface(LanguageClient.class)
				.setInput(serverInput)
				.setOutput(this.serverOutput)
				.setExecutorService(this.executor)
				.wrapMessages(factory.countCancellations())
				.create();
		server.connect(launcher.getRemoteProxy());
		launcher.startListening();
	}

	@Override
	public InputStream getInputStream() {
		return this.inputStream;
	}

	@Override
	public OutputStream getOutputStream() {
		return this.outputStream;
	}

	/**
	 * Closes the writing ends of both pipes. The reading ends close themselves when their reader
	 * reaches the end of the stream: closed under a blocked reader, they would make it fail.
	 */
	@Override
	public void stop() {
		close(this.serverOutput);
		close(this.outputStream);
		if (this.executor != null) {
			this.executor.shutdown();
		}
	}

	private static void close(OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// closed already
			}
		}
	}

	/** Closes the reading end of a pipe once the end of its stream is read. */
	private static final class ClosingAtEndInputStream extends FilterInputStream {

		ClosingAtEndInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int read = super.read();
			if (read == -1) {
				close();
			}
			return read;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int read = super.read(b, off, len);
			if (read == -1) {
				close();
			}
			return read;
		}
	}

	/**
	 * Writes to a pipe also from a thread whose interrupt flag is set: a channel closes itself for
	 * good when such a thread writes to it, which would end the connection.
	 */
	private static final class InterruptTolerantOutputStream extends FilterOutputStream {

		InterruptTolerantOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			boolean interrupted = Thread.interrupted();
			try {
				this.out.write(b, off, len);
			} finally {
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
