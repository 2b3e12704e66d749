package com.talnolio.broker.protocol.message;

import com.talnolio.broker.protocol.MessageType;

import java.util.UUID;

/**
 * A message that the receiver answers with a ResponseMessage carrying this request's id.
 */
public abstract class RequestMessage extends Message {

    private final UUID requestId = UUID.randomUUID();

    protected RequestMessage(MessageType type) {
        super(type);
    }

    public UUID _requestId() {
        return requestId;
    }
}
