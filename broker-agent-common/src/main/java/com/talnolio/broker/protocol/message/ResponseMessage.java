package com.talnolio.broker.protocol.message;

import com.talnolio.broker.protocol.MessageType;

import java.util.UUID;

/**
 * The answer to a RequestMessage, matched to it by the request id.
 */
public abstract class ResponseMessage extends Message {

    private final UUID requestId;

    protected ResponseMessage(MessageType type, UUID requestId) {
        super(type);
        this.requestId = requestId;
    }

    public UUID _getRequestId() {
        return requestId;
    }
}
