package com.talnolio.broker.agent.websocketbridege;

/**
 * Pipeline events of the relay channels.
 */
public enum UserEvent {
    /**
     * The channel is connected and ready to relay.
     */
    CHANNEL_INIT_COMPLETE
}
