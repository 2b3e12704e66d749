package com.talnolio.broker.agent;

import com.talnolio.broker.protocol.message.Message;

/**
 * Receives the messages that come from the broker.
 */
public interface AgentMessageHandler {

    void onAgentMessage(Message message);
}
