/*
 * Drives WebsocketBrokerAgent directly against the stub broker, feeding every status change into a
 * StatusRecorder. The tests cover one connect, request, sync and disconnect cycle, and failure
 * against a port nobody listens on. They also cover retrying until a late broker starts,
 * reconnecting after a failed attempt, and a request the stub never answers timing out.
 */
package com.talnolio.broker.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.broker.protocol.message.CreateTunnelRequest;
import com.talnolio.broker.protocol.message.RegisterJvmRequest;
import com.talnolio.broker.protocol.message.RegisterJvmResponse;
import com.talnolio.broker.protocol.message.ResponseMessage;
import com.talnolio.broker.protocol.message.SyncJvmRequest;
import com.talnolio.broker.protocol.model.JVM;
import com.talnolio.broker.stub.StubBroker;

import java.net.ConnectException;
import java.net.URI;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class WebsocketBrokerAgentTest extends BrokerTestBase {

    /**
     * JUnit creates a new test instance per test method by default, so each test starts with an
     * empty recorder.
     */
    private final StatusRecorder statuses = new StatusRecorder();

    private WebsocketBrokerAgent brokerAgent(BrokerConnectionConfig config) {
        // Messages the broker sends on its own are ignored. closeAfter closes the agent before the
        // stub.
        return closeAfter(new WebsocketBrokerAgent(config, statuses, message -> { }));
    }

    @Test
    void connectsGetsAnswersAndDisconnects() throws Exception {
        WebsocketBrokerAgent agent = brokerAgent(config("/agent"));
        BrokerConnection connection = agent.connectAsync().get(10, TimeUnit.SECONDS);
        // A successful plain connect reports CONNECTED with a null cause.
        assertNull(statuses.await(ConnectionStatus.CONNECTED));
        // Calling connectAsync again while connected must yield a connection that is still
        // connected, not fail.
        assertTrue(agent.connectAsync().get(10, TimeUnit.SECONDS).isConnected());

        RegisterJvmRequest request = new RegisterJvmRequest();
        ResponseMessage response = connection.sendRequest(request).get(10, TimeUnit.SECONDS);
        assertInstanceOf(RegisterJvmResponse.class, response);
        // The stub's answer carries the request's own id, which is what ties the response to its
        // request.
        assertEquals(request._requestId(), response._getRequestId());

        JVM jvm = new JVM(UUID.randomUUID(), "jvm", 1, "localhost", 2, Collections.emptyList(), 1);
        // After the send completes, the test polls until the stub holds an equal JVM, rather than
        // treating the completed future as proof that the stub stored it.
        connection.sendMessage(new SyncJvmRequest(jvm)).get(10, TimeUnit.SECONDS);
        await(() -> jvm.equals(stub.getJvm(jvm.getId())));

        agent.disconnect();
        // A requested disconnect reports DISCONNECTED with a null cause, unlike a failed connect.
        assertNull(statuses.await(ConnectionStatus.DISCONNECTED));
        assertFalse(connection.isConnected());
    }

    @Test
    void connectToAClosedPortFailsWithTheCause() throws Exception {
        // freePort gives a port nobody listens on, so the TCP connect is refused.
        WebsocketBrokerAgent agent = brokerAgent(BrokerConnectionConfig.from(URI.create("ws://127.0.0.1:" + freePort() + "/agent")));
        ExecutionException failure = assertThrows(ExecutionException.class, () -> agent.connectAsync().get(10, TimeUnit.SECONDS));
        assertInstanceOf(ConnectException.class, failure.getCause());
        // The same exception object both fails the future and is passed as the DISCONNECTED cause.
        assertSame(failure.getCause(), statuses.await(ConnectionStatus.DISCONNECTED));
    }

    @Test
    void retryReachesABrokerThatStartsLate() throws Exception {
        int latePort = freePort();
        // The future is not kept. With retry on, the first failed attempt still reports
        // DISCONNECTED with a non-null cause.
        brokerAgent(BrokerConnectionConfig.from(URI.create("ws://127.0.0.1:" + latePort + "/agent"))).connectAsync(true);
        assertNotNull(statuses.await(ConnectionStatus.DISCONNECTED));

        // The stub binds the very port the agent keeps retrying, and closeAfter closes it after
        // the test.
        closeAfter(new StubBroker(null)).start(latePort);
        // RECONNECTING must come before a successful CONNECTED. Any other events in between are
        // skipped by the recorder.
        statuses.await(ConnectionStatus.RECONNECTING);
        statuses.await(ConnectionStatus.CONNECTED);
    }

    @Test
    void connectAgainAfterAFailedAttemptGivesTheFutureOfTheNextOne() throws Exception {
        int latePort = freePort();
        WebsocketBrokerAgent agent = brokerAgent(BrokerConnectionConfig.from(URI.create("ws://127.0.0.1:" + latePort + "/agent")));
        agent.connectAsync(true);
        statuses.await(ConnectionStatus.DISCONNECTED);
        // The agent has handled the failure once its single thread has run what came before this.
        agent.getScheduledExecutorService().submit(() -> { }).get();

        // Once the failure has been handled, a new connectAsync(true) call must return a future
        // for the next attempt, which completes connected now that the stub listens.
        closeAfter(new StubBroker(null)).start(latePort);
        assertTrue(agent.connectAsync(true).get(10, TimeUnit.SECONDS).isConnected());
    }

    @Test
    void unansweredRequestTimesOut() throws Exception {
        BrokerConnection connection = brokerAgent(config("/agent")).connectAsync().get(10, TimeUnit.SECONDS);
        // The stub does not answer this request. A timeout from get itself would be thrown
        // directly, not wrapped in ExecutionException, so the wrapped TimeoutException shows that
        // the agent timed the request out within 20 s.
        ExecutionException failure = assertThrows(ExecutionException.class,
                () -> connection.sendRequest(new CreateTunnelRequest("/unanswered")).get(20, TimeUnit.SECONDS));
        assertInstanceOf(TimeoutException.class, failure.getCause());
    }
}
