package com.talnolio.broker.agent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

/**
 * An agent that connects to the broker and keeps that connection.
 */
public interface BrokerAgent extends BrokerConnection {

    /**
     * @param retry Keep reconnecting after a failed or lost connection
     */
    CompletableFuture<BrokerConnection> connectAsync(boolean retry);

    boolean isConnectRequested();

    void disconnect();

    void disconnect(Throwable cause);

    /**
     * Closes the current connection; a connection with retry enabled is made again.
     */
    void closeConnection(Throwable cause);

    void retryConnect();

    ScheduledExecutorService getScheduledExecutorService();
}
