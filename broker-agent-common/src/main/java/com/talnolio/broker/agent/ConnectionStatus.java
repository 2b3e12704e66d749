/*
 * The states of a broker connection, as reported to ConnectionStatusListener.
 */
package com.talnolio.broker.agent;

public enum ConnectionStatus {
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTED
}
