/*
 * Carries what an agent tells the broker about its host, process and product when it registers;
 * the message type and a fresh request id come from RequestMessage.
 */
package com.talnolio.broker.protocol.message;

import com.talnolio.broker.protocol.AgentType;
import com.talnolio.broker.protocol.MessageType;

/**
 * Registers the connected agent and tells the broker where it runs.
 */
public class RegisterAgentRequest extends RequestMessage {

    /**
     * Every field is final and has no getter, so the values reach the broker only through the
     * serialized request; no argument is checked, so any field may be null.
     */
    private final AgentType agentType;
    private final String hostname;
    private final String processId;
    private final String jvmName;
    private final String version;
    private final String buildInfo;
    private final String user;
    private final String product;
    private final String productVersion;

    public RegisterAgentRequest(AgentType agentType, String hostname, String processId, String jvmName, String version,
                                String buildInfo, String user, String product, String productVersion) {
        super(MessageType.REGISTER_AGENT_REQUEST);
        this.agentType = agentType;
        this.hostname = hostname;
        this.processId = processId;
        this.jvmName = jvmName;
        this.version = version;
        this.buildInfo = buildInfo;
        this.user = user;
        this.product = product;
        this.productVersion = productVersion;
    }
}
