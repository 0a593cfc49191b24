/*
 * A stand-in language server for trying the plug-in by hand: no real language server offering
 * inline completions can be had here. This is its connection, in process over java.nio pipes.
 */
package org.eclipse.lsp4e.stubserver;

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
import org.eclipse.lsp4j.launch.LSPLauncher;

/** Connects a new {@link StubLanguageServer} on each start, through two pipes. */
public final class StubConnectionProvider implements StreamConnectionProvider {

	private InputStream input;
	private OutputStream output;
	private OutputStream serverOutput;
	private ExecutorService executor;

	@Override
	public void start() throws IOException {
		// java.nio pipes rather than PipedInputStream, which fails once a thread that wrote to it has ended
		Pipe toServer = Pipe.open();
		Pipe toClient = Pipe.open();
		this.input = closingAtEnd(toClient.source());
		this.output = interruptTolerant(toServer.sink());
		this.serverOutput = interruptTolerant(toClient.sink());
		this.executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "Stand-in language server"); //$NON-NLS-1$
			thread.setDaemon(true);
			return thread;
		});
		LSPLauncher.createServerLauncher(new StubLanguageServer(), closingAtEnd(toServer.source()), this.serverOutput,
				this.executor, null).startListening();
	}

	@Override
	public InputStream getInputStream() {
		return this.input;
	}

	@Override
	public OutputStream getOutputStream() {
		return this.output;
	}

	/** Closes the writing ends; each reading end closes itself once its reader reaches the end. */
	@Override
	public void stop() {
		for (OutputStream stream : new OutputStream[] { this.serverOutput, this.output }) {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				// closed already
			}
		}
		if (this.executor != null) {
			this.executor.shutdown();
		}
	}

	private static InputStream closingAtEnd(Pipe.SourceChannel source) {
		return new FilterInputStream(Channels.newInputStream(source)) {
			@Override
			public int read() throws IOException {
				return atEnd(super.read());
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return atEnd(super.read(b, off, len));
			}

			private int atEnd(int read) throws IOException {
				if (read == -1) {
					close();
				}
				return read;
			}
		};
	}

	/** Writes also from an interrupted thread: that would close the channel for good. */
	private static OutputStream interruptTolerant(Pipe.SinkChannel sink) {
		return new FilterOutputStream(Channels.newOutputStream(sink)) {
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
		};
	}
}
