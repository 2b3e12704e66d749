package com.talnolio.broker.protocol.message;

import com.talnolio.broker.protocol.MessageType;

import java.util.UUID;

/**
 * The broker's answer to a RegisterJvmRequest: the id it gave the JVM.
 */
public class RegisterJvmResponse extends ResponseMessage {

    private final UUID id;

    public RegisterJvmResponse(UUID requestId, UUID id) {
        super(MessageType.REGISTER_JVM_RESPONSE, requestId);
        this.id = id;
    }

    public UUID getId() {
        return id;
    }
}
