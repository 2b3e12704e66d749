/*
 * Maps each type name carried in a message's JSON to the Message subclass that
 * ProtocolMessageProcessor.decode builds with Gson.
 */
package com.talnolio.broker.protocol;

import com.talnolio.broker.protocol.message.CreateTunnelRequest;
import com.talnolio.broker.protocol.message.Message;
import com.talnolio.broker.protocol.message.RegisterAgentRequest;
import com.talnolio.broker.protocol.message.RegisterAgentResponse;
import com.talnolio.broker.protocol.message.RegisterJvmRequest;
import com.talnolio.broker.protocol.message.RegisterJvmResponse;
import com.talnolio.broker.protocol.message.SyncJvmRequest;

/**
 * The type that each message carries in its JSON, and the class it decodes to.
 */
public enum MessageType {
    /**
     * The constant names are the wire values: renaming one makes messages carrying the old name
     * fail to decode, and a type without a constant here cannot be received.
     */
    REGISTER_AGENT_REQUEST(RegisterAgentRequest.class),
    REGISTER_AGENT_RESPONSE(RegisterAgentResponse.class),
    REGISTER_JVM_REQUEST(RegisterJvmRequest.class),
    REGISTER_JVM_RESPONSE(RegisterJvmResponse.class),
    SYNC_JVM_REQUEST(SyncJvmRequest.class),
    CREATE_TUNNEL_REQUEST(CreateTunnelRequest.class);

    private final Class<? extends Message> messageClass;

    MessageType(Class<? extends Message> messageClass) {
        this.messageClass = messageClass;
    }

    public Class<? extends Message> getMessageClass() {
        return messageClass;
    }
}
