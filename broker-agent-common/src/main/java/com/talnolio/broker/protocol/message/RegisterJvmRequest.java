package com.talnolio.broker.protocol.message;

import com.talnolio.broker.protocol.MessageType;

/**
 * Registers a JVM under the agent that sends it.
 */
public class RegisterJvmRequest extends RequestMessage {

    public RegisterJvmRequest() {
        super(MessageType.REGISTER_JVM_REQUEST);
    }
}
