/*
 * JUnit base that starts a StubBroker on a free port before each test. After each test, it closes
 * everything registered through closeAfter, in reverse order. Subclasses get helpers to build ws
 * configs for the stub, start a JvmAgent against it, poll for conditions, and run small TCP echo
 * and round-trip checks. A recording ConsoleLogger keeps warnings and errors for assertions, and
 * overriding sslContext makes the stub serve TLS.
 */
package com.talnolio.broker.agent;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.talnolio.broker.agent.jvm.JvmAgent;
import com.talnolio.broker.agent.log.ConsoleLogger;
import com.talnolio.broker.stub.StubBroker;

import io.netty.handler.ssl.SslContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the stub broker for each test and closes what the test opened.
 */
public abstract class BrokerTestBase {

    protected StubBroker stub;
    protected int port;
    /**
     * CopyOnWriteArrayList, so the logger can be called from any thread while a test reads these
     * lists.
     */
    protected final List<String> warnings = new CopyOnWriteArrayList<>();
    protected final List<String> errors = new CopyOnWriteArrayList<>();
    /**
     * info messages are dropped. warn and error keep only the message text, not the throwable.
     */
    protected final ConsoleLogger console = new ConsoleLogger() {
        @Override
        public void info(String message) {
        }

        @Override
        public void warn(String message) {
            warnings.add(message);
        }

        @Override
        public void error(String message, Throwable t) {
            errors.add(message);
        }
    };
    /**
     * A stack, so the last thing opened is closed first; agents and servers started in a test are
     * closed before the stub they use.
     */
    private final Deque<AutoCloseable> opened = new ArrayDeque<>();

    /**
     * @return The stub's TLS context; null serves ws
     */
    protected SslContext sslContext() throws Exception {
        return null;
    }

    @BeforeEach
    void startStub() throws Exception {
        // The stub itself goes through closeAfter first, so it is the last thing closed after each
        // test.
        stub = closeAfter(new StubBroker(sslContext()));
        // Port 0 lets the stub pick a free port. The port it reports is the one config() and the
        // tests use.
        port = stub.start(0);
    }

    @AfterEach
    void closeAll() throws Exception {
        // A close that throws ends this loop and fails the test with that exception.
        while (!opened.isEmpty()) {
            opened.pop().close();
        }
    }

    protected <T extends AutoCloseable> T closeAfter(T closeable) {
        opened.push(closeable);
        return closeable;
    }

    protected BrokerConnectionConfig config(String path) {
        // Always plain ws on the loopback address. CertificateTest builds its own wss config
        // instead.
        return BrokerConnectionConfig.from(URI.create("ws://127.0.0.1:" + port + path));
    }

    protected JvmAgent startJvmAgent(BrokerConnectionConfig config, int remotingPort, int debuggerPort, Path stateFile) throws Exception {
        // The agent is registered for closing before start is called, so it is closed even if
        // starting or a later step fails.
        JvmAgent agent = closeAfter(JvmAgent.Builder.builder()
                .withConnectionConfig(config)
                .withLogger(console)
                .withNameProvider(() -> "test-jvm")
                .withRemotingPort(remotingPort)
                .withDebuggerHostname("127.0.0.1")
                .withDebuggerPort(debuggerPort)
                .withStateFile(stateFile)
                .withProduct("test-product")
                .withProductVersion("1.0")
                .build());
        agent.start();
        return agent;
    }

    /**
     * Waits until the agent is registered as JVM and the stub has its first state.
     */
    protected void awaitRegistered(JvmAgent agent) {
        // Both checks are needed: a JVM id on the agent alone does not mean the stub has received
        // a state for that id yet.
        await(() -> agent.getJvmId() != null && stub.getJvm(agent.getJvmId()) != null);
    }

    protected static void await(BooleanSupplier condition) {
        // Polls every 50 ms for up to 10 s. The deadline uses nanoTime, so wall-clock changes do
        // not affect it.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("Condition not met in 10 s");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Interruption becomes an unchecked exception, so await needs no throws clause and
                // callers can pass plain lambdas.
                throw new IllegalStateException(e);
            }
        }
    }

    protected static int freePort() throws IOException {
        // The socket is closed on return, so the port is free but not reserved. Tests use it
        // either as a port nobody listens on or as one to start a stub on later.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * A TCP server that answers each chunk it reads with the prefix and the chunk.
     */
    protected int echoServer(String prefix) throws IOException {
        // Backlog 50. The socket is closed via closeAfter, and closing it makes accept throw,
        // which ends the acceptor thread.
        ServerSocket server = closeAfter(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (Socket s = socket) {
                            byte[] buffer = new byte[4096];
                            // Each read is answered as its own reply, so one client write can come
                            // back split into several replies, depending on how TCP delivers it.
                            // The loop ends at end of stream.
                            for (int n; (n = s.getInputStream().read(buffer)) > 0; ) {
                                s.getOutputStream().write((prefix + new String(buffer, 0, n, UTF_8)).getBytes(UTF_8));
                            }
                        } catch (IOException closed) {
                            // the client went away
                        }
                    }).start();
                }
            } catch (IOException closed) {
                // the server was closed
            }
        });
        // Daemon, so an acceptor that is still blocked cannot keep the test JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    /**
     * Sends the text to a local port and returns the first answer.
     */
    protected static String roundTrip(int port, String text) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // The 10 s read timeout makes a silent peer fail with SocketTimeoutException instead
            // of hanging.
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(text.getBytes(UTF_8));
            byte[] buffer = new byte[4096];
            // Only one read is made, so a reply split across TCP segments returns just its first
            // part. At end of stream n is -1, which Math.max turns into an empty string.
            int n = socket.getInputStream().read(buffer);
            return new String(buffer, 0, Math.max(n, 0), UTF_8);
        }
    }

    /**
     * Records the status changes that a listener is told of.
     */
    protected static class StatusRecorder implements ConnectionStatusListener {

        /**
         * An unbounded queue keeps every status change, in arrival order, until await takes it.
         */
        private final BlockingQueue<Map.Entry<ConnectionStatus, Throwable>> events = new LinkedBlockingQueue<>();

        @Override
        public void onStatusChange(ConnectionStatus status, Throwable cause) {
            events.add(new AbstractMap.SimpleEntry<>(status, cause));
        }

        /**
         * @return The cause of the next change to this status
         */
        public Throwable await(ConnectionStatus status) throws InterruptedException {
            // Events with any other status are taken and dropped while searching, so two awaits
            // for the same status need two such events. Each poll waits up to 10 s, so the total
            // wait can be longer while other events keep arriving.
            while (true) {
                Map.Entry<ConnectionStatus, Throwable> event = events.poll(10, TimeUnit.SECONDS);
                assertNotNull(event, "No " + status + " in 10 s");
                if (event.getKey() == status) {
                    return event.getValue();
                }
            }
        }
    }
}
