package com.talnolio.broker.agent.websocket;

public interface WsMessageListener {

    /**
     * @param message The text of a websocket frame from the broker
     */
    void onMessage(String message);
}
