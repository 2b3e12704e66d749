package com.talnolio.broker.agent;

public interface ConnectionStatusListener {

    /**
     * @param cause Why the connection failed or closed; null when it was not an error
     */
    void onStatusChange(ConnectionStatus status, Throwable cause);
}
