package com.talnolio.broker.agent;

import com.talnolio.broker.protocol.message.Message;

/**
 * A handler of the ProtocolMessageProcessor: it gets every message decoded from the broker.
 */
public abstract class DefaultMessageHandler {

    public abstract void onMessage(Message message);
}
