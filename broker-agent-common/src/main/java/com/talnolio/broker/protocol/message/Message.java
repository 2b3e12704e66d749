package com.talnolio.broker.protocol.message;

import com.talnolio.broker.protocol.MessageType;

/**
 * A message between an agent and the broker. It travels as JSON and carries its type, so the
 * receiver can decode it to its class.
 */
public abstract class Message {

    private final MessageType type;

    protected Message(MessageType type) {
        this.type = type;
    }

    public MessageType _type() {
        return type;
    }
}
