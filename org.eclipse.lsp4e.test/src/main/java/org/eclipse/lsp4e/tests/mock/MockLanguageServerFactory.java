package org.eclipse.lsp4e.tests.mock;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.jsonrpc.MessageConsumer;
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint;
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler;
import org.eclipse.lsp4j.jsonrpc.messages.CancelParams;
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage;
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.tests.harness.util.DisplayHelper;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolver;

/**
 * Makes the {@link MockLanguageServer}s of one test: each server start of the plug-in (through
 * {@link MockConnectionProvider}) asks the {@link #current} factory for a new server. The test
 * arranges the servers before they start, with {@link #withCapabilities(Supplier)} and
 * {@link #withConfiguration(BiConsumer)}, and observes them through this factory.
 */
public final class MockLanguageServerFactory {

	/** How long {@link #getServer()} waits for a first server. */
	private static final long SERVER_TIMEOUT_MILLIS = 5_000;

	/** The factory that new server connections use; {@link PerTest} puts a new one before each test. */
	static volatile MockLanguageServerFactory current = new MockLanguageServerFactory();

	private volatile Supplier<ServerCapabilities> capabilities = MockLanguageServer::defaultServerCapabilities;
	private volatile BiConsumer<Integer, MockLanguageServer> configuration = (index, server) -> {
		// no configuration by default
	};
	private final List<MockLanguageServer> servers = new CopyOnWriteArrayList<>();
	private final Map<String, AtomicLong> cancellations = new ConcurrentHashMap<>();

	/**
	 * Sets what the servers started from now on answer {@code initialize} with; by default
	 * {@link MockLanguageServer#defaultServerCapabilities()}.
	 */
	public void withCapabilities(Supplier<ServerCapabilities> capabilities) {
		this.capabilities = capabilities;
	}

	/**
	 * Sets what is done with each server started from now on, before it answers
	 * {@code initialize}: it is given the server's index, 0 for the first server of this factory,
	 * 1 for the next and so on, in the order they start.
	 */
	public void withConfiguration(BiConsumer<Integer, MockLanguageServer> configuration) {
		this.configuration = configuration;
	}

	/**
	 * @return the first server of this factory, waiting a little for it to start (running the
	 *         event loop meanwhile when called in the UI thread), or null if none starts
	 */
	public MockLanguageServer getServer() {
		long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(SERVER_TIMEOUT_MILLIS);
		while (this.servers.isEmpty() && deadline - System.nanoTime() > 0) {
			Display display = Display.getCurrent();
			if (display != null) {
				DisplayHelper.sleep(display, 10);
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		return this.servers.isEmpty() ? null : this.servers.get(0);
	}

	/** @return how many servers this factory has started */
	public int getServerCount() {
		return this.servers.size();
	}

	/**
	 * @return how many {@code $/cancelRequest} notifications the servers of this factory received
	 *         for requests of {@code method}
	 */
	public long cancelledRequests(String method) {
		AtomicLong count = this.cancellations.get(method);
		return count == null ? 0 : count.get();
	}

	/** Makes the next server, with the capabilities and configuration set now. */
	synchronized MockLanguageServer createServer() {
		MockLanguageServer server = new MockLanguageServer(this.capabilities.get());
		this.configuration.accept(this.servers.size(), server);
		this.servers.add(server);
		return server;
	}

	/**
	 * For {@link org.eclipse.lsp4j.jsonrpc.Launcher.Builder#wrapMessages(Function)} of one server
	 * connection: counts the cancellations that the server receives, by the method of the request
	 * cancelled. Request ids are only unique within a connection, hence a new wrapper for each.
	 */
	Function<MessageConsumer, MessageConsumer> countCancellations() {
		Map<String, String> methodsById = new ConcurrentHashMap<>();
		return consumer -> {
			// The launcher wraps what the server sends, too; only what it receives is of interest.
			if (!(consumer instanceof RemoteEndpoint)) {
				return consumer;
			}
			return message -> {
				if (message instanceof RequestMessage request) {
					methodsById.put(request.getId(), request.getMethod());
				}
				consumer.consume(message);
				// Counted once the server has handled it, so that a test that sees the count can
				// rely on the request being cancelled in the server.
				if (message instanceof NotificationMessage notification
						&& MessageJsonHandler.CANCEL_METHOD.getMethodName().equals(notification.getMethod())
						&& notification.getParams() instanceof CancelParams cancel) {
					String method = methodsById.get(cancel.getId());
					if (method != null) {
						this.cancellations.computeIfAbsent(method, key -> new AtomicLong()).incrementAndGet();
					}
				}
			};
		};
	}

	/**
	 * Puts a new {@link MockLanguageServerFactory#current} factory before each test, and gives it
	 * to the test methods that have a parameter of its type.
	 */
	public static final class PerTest implements BeforeEachCallback, ParameterResolver {

		@Override
		public void beforeEach(ExtensionContext context) {
			current = new MockLanguageServerFactory();
		}

		@Override
		public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext) {
			return parameterContext.getParameter().getType() == MockLanguageServerFactory.class;
		}

		@Override
		public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext) {
			return current;
		}
	}
}
