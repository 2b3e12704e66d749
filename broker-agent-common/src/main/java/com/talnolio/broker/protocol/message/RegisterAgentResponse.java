package com.talnolio.broker.protocol.message;

import com.talnolio.broker.protocol.MessageType;
import com.talnolio.broker.protocol.model.BrokerInfo;

import java.util.UUID;

/**
 * The broker's answer to a RegisterAgentRequest: the id it gave the agent, and the broker's state.
 */
public class RegisterAgentResponse extends ResponseMessage {

    private final UUID agentId;
    private final BrokerInfo brokerInfo;

    public RegisterAgentResponse(UUID requestId, UUID agentId, BrokerInfo brokerInfo) {
        super(MessageType.REGISTER_AGENT_RESPONSE, requestId);
        this.agentId = agentId;
        this.brokerInfo = brokerInfo;
    }

    public UUID getAgentId() {
        return agentId;
    }

    public BrokerInfo getBrokerInfo() {
        return brokerInfo;
    }
}
