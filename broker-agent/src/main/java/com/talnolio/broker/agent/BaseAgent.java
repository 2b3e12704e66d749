package com.talnolio.broker.agent;

import com.talnolio.broker.agent.log.ConsoleLogger;
import com.talnolio.broker.protocol.message.Message;
import com.talnolio.broker.protocol.message.RegisterAgentRequest;
import com.talnolio.broker.protocol.message.RegisterAgentResponse;
import com.talnolio.broker.protocol.message.ResponseMessage;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An agent that registers with the broker each time its connection comes up, and passes the
 * broker's messages and the connection's status changes on.
 */
public abstract class BaseAgent implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(BaseAgent.class);

    protected final WebsocketBrokerAgent brokerAgent;
    protected final BrokerConnection brokerConnection;
    protected final ConsoleLogger consoleLogger;
    protected final String product;
    protected final String productVersion;

    private final List<ConnectionStatusListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final Map<Class<? extends Message>, List<AgentMessageHandler>> messageHandlers = new ConcurrentHashMap<>();
    private volatile UUID agentId;

    protected BaseAgent(BrokerConnectionConfig connectionConfig, ConsoleLogger consoleLogger, String product,
                        String productVersion) throws SSLException {
        this.consoleLogger = consoleLogger;
        this.product = product;
        this.productVersion = productVersion;
        this.brokerAgent = new WebsocketBrokerAgent(connectionConfig, this::onStatusChange, this::onAgentMessage, consoleLogger);
        this.brokerConnection = brokerAgent;
    }

    /**
     * Connects to the broker, and keeps reconnecting until closed.
     */
    public CompletableFuture<BrokerConnection> start() {
        return brokerAgent.connectAsync(true);
    }

    @Override
    public void close() throws Exception {
        brokerAgent.close();
    }

    /**
     * @return The id the broker gave this agent, null until registered
     */
    public UUID getAgentId() {
        return agentId;
    }

    /**
     * The handler gets each message of this class from the broker.
     */
    public void registerMessageHandler(Class<? extends Message> type, AgentMessageHandler handler) {
        messageHandlers.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>()).add(handler);
    }

    public void registerBrokerConnectionListener(ConnectionStatusListener listener) {
        connectionListeners.add(listener);
    }

    protected abstract RegisterAgentRequest buildRegisterAgentRequest();

    /**
     * Runs once the broker has registered this agent.
     */
    protected abstract void onAgentConnected();

    /**
     * Gets the messages that the broker sends on its own, not as an answer.
     */
    protected abstract void onSyncBrokerInfoMessage(Message message);

    private void onStatusChange(ConnectionStatus status, Throwable cause) {
        if (status == ConnectionStatus.CONNECTED) {
            brokerConnection.sendRequest(buildRegisterAgentRequest()).whenComplete((response, error) -> {
                if (error != null) {
                    log.error("Agent registration failed", error);
                    consoleLogger.error("Agent registration with the broker failed: " + error.getMessage(), error);
                } else {
                    agentId = ((RegisterAgentResponse) response).getAgentId();
                    onAgentConnected();
                }
            });
        }
        connectionListeners.forEach(listener -> listener.onStatusChange(status, cause));
    }

    private void onAgentMessage(Message message) {
        messageHandlers.getOrDefault(message.getClass(), Collections.emptyList()).forEach(handler -> handler.onAgentMessage(message));
        if (!(message instanceof ResponseMessage)) {
            onSyncBrokerInfoMessage(message);
        }
    }
}
