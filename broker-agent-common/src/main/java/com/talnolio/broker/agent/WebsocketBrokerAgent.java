/*
 * Keeps one WebSocket link to a broker through a WsClient and exposes it as a BrokerAgent.
 * Incoming text frames enter through onMessage and are queued on a ProtocolMessageProcessor, which
 * dispatches parsed messages to two registered handlers: one matches responses to pending
 * requests, the other passes messages to the caller's AgentMessageHandler. Status changes from the
 * client reach InternalConnectionListener, which updates the shared connected flag at once. It
 * then notifies the outside listener, tells the processor about open or close, and completes or
 * fails the pending connect future on the single-thread scheduled executor. Outgoing messages are
 * serialized with Gson and written by the client, and each Netty write result is turned into a
 * CompletableFuture.
 */
package com.talnolio.broker.agent;

import com.google.gson.Gson;
import com.talnolio.broker.agent.log.ConsoleLogger;
import com.talnolio.broker.agent.log.NopConsoleLogger;
import com.talnolio.broker.agent.websocket.WsClient;
import com.talnolio.broker.agent.websocket.WsMessageListener;
import com.talnolio.broker.protocol.message.Message;
import com.talnolio.broker.protocol.message.RequestMessage;
import com.talnolio.broker.protocol.message.ResponseMessage;

import io.netty.channel.ChannelFutureListener;
import io.netty.util.concurrent.Future;

import java.net.ConnectException;
import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket agent for broker communication
 */
public class WebsocketBrokerAgent implements BrokerAgent, WsMessageListener, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(WebsocketBrokerAgent.class);

    /**
     * One shared Gson instance serializes every outgoing Message to JSON, both in sendMessage and
     * in RequestResponseManager.sendRequest.
     */
    protected static final Gson GSON = new Gson();

    protected final BrokerConnectionConfig connectionConfig;

    /**
     * Set to true only by a CONNECTED status and cleared by any other status; connectAsync,
     * isConnected and every BrokerConnectionImpl read it.
     */
    protected final AtomicBoolean connected = new AtomicBoolean(false);

    protected final ProtocolMessageProcessor messageProcessor = new ProtocolMessageProcessor();

    protected final WsClient webSocketClient;

    protected final ConsoleLogger consoleLogger;

    protected final ConnectionStatusListener statusListener;

    protected final RequestResponseManager requestResponseManager = new RequestResponseManager();

    /**
     * Has one worker thread, so status notifications, connect-future completion, response
     * completion and forwarded messages run one at a time there. After close() shuts it down,
     * executeOnSES diverts new tasks to a one-off thread.
     */
    protected final ScheduledExecutorService ses = Executors.newScheduledThreadPool(1);

    /**
     * Pending result of a connect request: created in connectAsync, then completed or failed and
     * set back to null by tasks the status listener runs on the executor.
     */
    private CompletableFuture<BrokerConnection> connectedFuture;

    /**
     * Create the broker agent
     * @param connectionConfig Broker connection configuration
     * @param statusListener Connection status change event listener. WebsocketBrokerAgent will notify this listener about
     *                       any changes in connection state
     * @param messageHandler Handler that receives messages forwarded from the broker
     */
    public WebsocketBrokerAgent(BrokerConnectionConfig connectionConfig, ConnectionStatusListener statusListener,
                                AgentMessageHandler messageHandler) {
        // NopConsoleLogger is passed, so console output from this agent and its client is
        // discarded.
        this(connectionConfig, statusListener, messageHandler, NopConsoleLogger.INSTANCE);
    }

    public WebsocketBrokerAgent(BrokerConnectionConfig connectionConfig, ConnectionStatusListener statusListener,
                                AgentMessageHandler messageHandler, ConsoleLogger consoleLogger) {
        this.connectionConfig = connectionConfig;
        this.consoleLogger = consoleLogger;
        this.statusListener = statusListener;

        // The agent itself receives raw frames, and the private listener receives status changes,
        // so both paths come back into this class.
        this.webSocketClient = new WsClient(connectionConfig, consoleLogger, new InternalConnectionListener(), this);

        // The request-response manager acts only on ResponseMessage instances, while the forwarder
        // hands whatever it receives to messageHandler.
        this.messageProcessor.addHandler(requestResponseManager);
        this.messageProcessor.addHandler(new AgentMessageForwarder(messageHandler));
    }

    public BrokerConnectionConfig getConnectionConfig() {
        return connectionConfig;
    }

    /**
     * Connect to the broker.
     * Connection status changes will be reported through the {@link ConnectionStatusListener}.
     */
    public CompletableFuture<BrokerConnection> connectAsync() {
        return connectAsync(false);
    }

    @Override
    public CompletableFuture<BrokerConnection> connectAsync(boolean retry) {
        // Repeated calls while connected return a completed future instead of starting a second
        // connection; the CONNECTED handler has already completed and cleared the stored one.
        if (connected.get()) {
            log.warn("Already connected to broker at {}", getBrokerUrl());
            return CompletableFuture.completedFuture(new BrokerConnectionImpl());
        }

        // When retry is already enabled, a connect was requested earlier, so this only restarts
        // the reconnect schedule and hands back the pending future, or a new one when a failed
        // attempt has already ended the last.
        if (webSocketClient.isRetryEnabled()) {
            if (connectedFuture == null) {
                connectedFuture = new CompletableFuture<>();
            }
            retryConnect();
            return connectedFuture;
        }

        // A fresh future is stored here and returned; the status listener later completes it on
        // CONNECTED or fails it on DISCONNECTED or RECONNECTING.
        connectedFuture = new CompletableFuture<>();

        // The processor is started before the client connects, so it is already running when
        // onMessage feeds it frames.
        messageProcessor.start();
        // If the client reports retry as enabled after this call, later connectAsync calls take
        // the restart branch above instead of connecting again.
        webSocketClient.connectAsync(retry);
        return connectedFuture;
    }

    @Override
    public boolean isConnectRequested() {
        // A connect counts as requested while the client's retry flag is set; disconnect,
        // disconnect(cause) and close clear it.
        return webSocketClient.isRetryEnabled();
    }

    /**
     * Stop trying to connect and disconnect from the broker.
     */
    @Override
    public void disconnect() {
        // Retry is disabled before disconnecting, so isConnectRequested turns false and neither
        // retryConnect nor connectAsync restarts the reconnect schedule afterwards.
        webSocketClient.disableRetry();
        webSocketClient.disconnect();
    }

    @Override
    public void disconnect(Throwable cause) {
        webSocketClient.disableRetry();
        webSocketClient.disconnect(cause);
    }

    @Override
    public void closeConnection(Throwable cause) {
        // Unlike both disconnect methods, this leaves the retry flag as it is, so the connect
        // still counts as requested.
        webSocketClient.closeConnection(cause);
    }

    @Override
    public boolean isConnected() {
        return connected.get();
    }

    @Override
    public void retryConnect() {
        // Only the first case restarts the client's reconnect schedule; the other two just log why
        // nothing is done.
        if (isConnectRequested() && !isConnected()) {
            log.info("Retrying connection to broker at {}", getBrokerUrl());
            webSocketClient.restartReconnectSchedule();
        } else if (isConnected()) {
            log.info("Already connected to broker at {}", getBrokerUrl());
        } else {
            log.info("Connection to broker at {} not requested", getBrokerUrl());
        }
    }

    public WsClient getWebSocketClient() {
        return webSocketClient;
    }

    @Override
    public void close() throws Exception {
        // Retry is turned off first, so the teardown below leaves the connect marked as not
        // requested.
        webSocketClient.disableRetry();

        try {
            // Each teardown step catches and logs its own failure instead of rethrowing, so a
            // failing processor close still lets the client shut down and the executor stop.
            messageProcessor.close();
        } catch (Exception e) {
            log.error("Error closing message processor", e);
            getConsoleLogger().error("Error closing message processor", e);
        }

        try {
            // Close the WebSocket client
            webSocketClient.disconnect();
            // await blocks the caller until the client's shutdown future finishes.
            Future<?> future = webSocketClient.shutdown();
            future.await();
        } catch (Exception e) {
            log.error("Error closing WebSocket client", e);
            getConsoleLogger().error("Error closing WebSocket client", e);
        }

        // shutdown lets tasks already queued, such as the final status notification, still run;
        // later submissions are rejected and executeOnSES moves them to a one-off thread.
        ses.shutdown();
    }

    protected ConsoleLogger getConsoleLogger() {
        return consoleLogger;
    }

    @Override
    public void onMessage(String message) {
        log.debug("Received message: {}", message);
        // The raw text is only queued here; parsing and dispatch to the handlers happen inside the
        // processor.
        messageProcessor.addMessage(message);
    }

    /**
     * Send a message to the broker
     * @param message Message to send
     * @return Future that will be completed when the message is sent
     */
    @Override
    public CompletableFuture<Void> sendMessage(Message message) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        try {
            // Create a ChannelFutureListener using a lambda handler
            ChannelFutureListener completableFutureChannelListener = channelFuture -> {
                if (channelFuture.isSuccess()) {
                    future.complete(null);  // Completes the inner CompletableFuture successfully
                } else {
                    future.completeExceptionally(channelFuture.cause());  // Completes the inner CompletableFuture with an exception
                }
            };
            // The Netty write outcome is copied into the returned future, and an exception thrown
            // synchronously by serialization or the client fails the future instead of reaching
            // the caller.
            webSocketClient.sendMessage(GSON.toJson(message)).addListener(completableFutureChannelListener);
        } catch (Exception e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    @Override
    public CompletableFuture<ResponseMessage> sendRequest(RequestMessage message) {
        return requestResponseManager.sendRequest(message);
    }

    public URI getUrl() {
        return connectionConfig.getUrl();
    }

    private URI getBrokerUrl() {
        return connectionConfig.getBrokerUrl();
    }

    /**
     * A plain, unpooled thread, started only as the fallback when the scheduled executor rejects a
     * task.
     */
    private void executeOneOff(final Runnable runnable, String name) {
        final Thread thread = new Thread(runnable);
        thread.setName(name);
        thread.start();
    }

    // Executes the runnable on the thread of the ScheduledExecutorService,
    // logging any error it throws.
    private void executeOnSES(final Runnable runnable) {
        try {
            // The wrapper logs any Throwable itself, since the Future returned by submit is
            // discarded and would otherwise hold the error unseen.
            ses.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Throwable t) {
                        log.error("Error executing on SES", t);
                        getConsoleLogger().error("Error executing on SES", t);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // The executor no longer accepts tasks, so run the task on a dedicated thread instead
            log.warn("ScheduledExecutorService is shutting down, cannot execute task: {}", e.getMessage());
            // The thread name carries a number from Objects.hash(this), so fallback threads from
            // different agents can be told apart in logs.
            final String threadName = String.format("broker-agent-shutdown-%s", Objects.hash(this));
            log.warn("Diverting execution to one-off thread {} for runnable: {}", threadName, runnable);
            executeOneOff(runnable, threadName);
        } catch (Throwable t) {
            log.error("Error executing on SES", t);
            getConsoleLogger().error("Error executing on SES", t);
        }
    }

    @Override
    public ScheduledExecutorService getScheduledExecutorService() {
        return ses;
    }

    /**
     * Matches ResponseMessages to pending requests by request ID; the map holds a future only from
     * before the send until a response arrives, the write fails or the request times out.
     */
    public class RequestResponseManager extends DefaultMessageHandler {

        /**
         * Keyed by request ID; a ConcurrentHashMap because callers, Netty write listeners, timeout
         * tasks and response dispatch all change it from different threads.
         */
        final Map<UUID,CompletableFuture<ResponseMessage>> requests = new ConcurrentHashMap<>();

        public CompletableFuture<ResponseMessage> sendRequest(RequestMessage message) {

            final UUID requestId = message._requestId();
            final CompletableFuture<ResponseMessage> future = new CompletableFuture<>();
            // The future is registered before the write, so a response that arrives right after
            // sending still finds its entry.
            requests.put(requestId, future);

            try {
                // Create a ChannelFutureListener using a lambda handler
                ChannelFutureListener completableFutureChannelListener = channelFuture -> {
                    if (!channelFuture.isSuccess()) {
                        requests.remove(requestId);  // Clean up the requests map
                        future.completeExceptionally(channelFuture.cause());  // Completes the inner CompletableFuture with an exception
                    } else {
                        // The timeout starts only once the write has succeeded; a failed write is
                        // handled at once in the branch above.
                        scheduleTimeoutRunnable(future);
                    }
                };

                webSocketClient.sendMessage(GSON.toJson(message)).addListener(completableFutureChannelListener);
            } catch (Exception e) {
                // A synchronous failure removes the entry just added, so the map keeps no future
                // that can never complete.
                requests.remove(requestId);
                future.completeExceptionally(e);
            }
            return future;
        }

        private void scheduleTimeoutRunnable(CompletableFuture<ResponseMessage> future) {
            // After 15 seconds on the client's scheduler, a future still pending leaves the
            // map and fails with a TimeoutException; a response that arrives later is dropped.
            webSocketClient.scheduleRunnable(() -> {
                if (!future.isDone()) {
                    // Removal is by value because only the future is at hand; this scans the map's
                    // values.
                    requests.values().remove(future);
                    future.completeExceptionally(new TimeoutException("Request timed out"));
                }
            }, 15);
        }

        @Override
        public void onMessage(Message message) {
            if (message instanceof ResponseMessage) {
                ResponseMessage responseMessage = (ResponseMessage) message;
                UUID requestId = responseMessage._getRequestId();
                // Responses with no request ID, or with an ID no longer in the map, such as one
                // whose request already timed out, are ignored without logging.
                if (requestId != null && requests.containsKey(requestId)) {
                    CompletableFuture<ResponseMessage> future = requests.remove(requestId);
                    if (future != null && !future.isDone()) {
                        // Completion runs on the agent's executor, so dependent non-async stages
                        // the caller attached run on that thread rather than on the processor's.
                        executeOnSES(() -> future.complete(responseMessage));
                    } else if (future != null) {
                        // The future is already completed, e.g. by the request timeout
                        log.warn("Future for request ID {} is already completed, ignoring response: {}", requestId, responseMessage);
                    }
                }
            }
        }
    }

    private class InternalConnectionListener implements ConnectionStatusListener {

        /**
         * Updated on whatever thread the WsClient reports from; the getters return the last status
         * and cause seen.
         */
        private ConnectionStatus connectionState = ConnectionStatus.DISCONNECTED;
        private Throwable connectionError;

        public ConnectionStatus getConnectionState() {
            return connectionState;
        }

        public Throwable getConnectionError() {
            return connectionError;
        }

        @Override
        public void onStatusChange(ConnectionStatus status, Throwable cause) {
            log.info("Updating connection state to {}", status);
            if (cause != null) {
                // For a ConnectException that wraps another exception, the console shows only the
                // inner exception's message.
                if (cause instanceof ConnectException && cause.getCause() != null) {
                    log.warn("Connection error: {}", cause.getCause());
                    getConsoleLogger().error(cause.getCause().getMessage(), null);
                } else {
                    log.error("Connection error: {}", cause.getMessage());
                    getConsoleLogger().error("Connection error: " + cause.getMessage(), null);
                }
            }
            connectionState = status;
            connectionError = cause;

            // Any status other than CONNECTED means the agent is no longer connected
            if (connected.get() && status != ConnectionStatus.CONNECTED) {
                connected.set(false);
                log.info("Connected set to false");
            }
            switch (status) {
                case CONNECTED:
                    // The flag is set right away, but listener notification, onOpen and future
                    // completion happen later on the executor. For example, after connectAsync
                    // returns future F, CONNECTED completes F with a BrokerConnectionImpl and
                    // clears the field, and the next connectAsync gets an already completed
                    // future.
                    connected.set(true);
                    executeOnSES(() -> {
                        triggerOnStatusChange(status, cause);
                        onOpen();

                        // The field is null when no connect future is pending, for example after
                        // an earlier status already completed or failed it.
                        if (connectedFuture != null) {
                            connectedFuture.complete(new BrokerConnectionImpl());
                            connectedFuture = null;
                        }
                    });
                    break;
                case CONNECTING:
                    executeOnSES(() -> triggerOnStatusChange(status, cause));
                    break;
                case DISCONNECTED:
                    // fallthrough
                case RECONNECTING:
                    // Fail a pending connect future with the cause of the disconnect
                    executeOnSES(() -> {
                        triggerOnStatusChange(status, cause);
                        // Only DISCONNECTED tells the processor it is disconnected; RECONNECTING
                        // just notifies the listener and fails the pending future.
                        if (status == ConnectionStatus.DISCONNECTED) {
                            onClose(cause);
                        }
                        // A null cause is replaced with a generic Throwable, so a pending connect
                        // always fails with some exception. With retry enabled, a later
                        // connectAsync then stores a new future.
                        completeFuture(connectedFuture, cause == null ? new Throwable("Connection closed") : cause);
                        connectedFuture = null;
                    });
                    break;
                default:
                    // Reached only for a status with no case above; it throws on the reporting
                    // thread after connectionState has already been updated.
                    throw new IllegalStateException("Unexpected value: " + status);
            }
        }

        private void completeFuture(CompletableFuture<BrokerConnection> future, Throwable cause) {
            if (future != null) {
                future.completeExceptionally(cause);
            }
        }

        public void onOpen() {
            log.info("Connected to broker {}", getUrl());
            getConsoleLogger().info("Connected to broker at " + getBrokerUrl());
            messageProcessor.onConnected();
        }

        public void onClose(Throwable cause) {
            if (cause == null) {
                log.info("Disconnected from broker {}", getBrokerUrl());
            } else {
                log.info("Disconnected from broker {}: {}", getBrokerUrl(), cause.getMessage());
            }
            messageProcessor.onDisconnected();
        }

        public void triggerOnStatusChange(ConnectionStatus status, Throwable cause) {
            log.info("Connection state changed: {}", status);
            // Every caller runs this inside executeOnSES, so the outside listener is always
            // invoked on the executor thread or the one-off fallback thread.
            statusListener.onStatusChange(status, cause);
        }
    }

    private class AgentMessageForwarder extends DefaultMessageHandler {

        private final AgentMessageHandler messageHandler;

        public AgentMessageForwarder(AgentMessageHandler messageHandler) {
            this.messageHandler = messageHandler;
        }

        @Override
        public void onMessage(Message message) {
            // Each message is delivered to the handler as a separate task on the executor, so a
            // slow or throwing handler does not block or break the processor; errors are logged by
            // executeOnSES.
            executeOnSES(() -> messageHandler.onAgentMessage(message));
        }
    }

    /**
     * Holds no state of its own: every instance delegates to the agent, so one obtained from an
     * earlier connect still reports the current connected flag.
     */
    private class BrokerConnectionImpl implements BrokerConnection {

        @Override
        public boolean isConnected() {
            return connected.get();
        }

        @Override
        public CompletableFuture<Void> sendMessage(Message message) {
            return WebsocketBrokerAgent.this.sendMessage(message);
        }

        @Override
        public CompletableFuture<ResponseMessage> sendRequest(RequestMessage message) {
            return WebsocketBrokerAgent.this.sendRequest(message);
        }
    }
}
