package com.talnolio.broker.agent;

import com.talnolio.broker.protocol.message.Message;
import com.talnolio.broker.protocol.message.RequestMessage;
import com.talnolio.broker.protocol.message.ResponseMessage;

import java.util.concurrent.CompletableFuture;

/**
 * A connection to the broker that messages and requests can be sent over.
 */
public interface BrokerConnection {

    boolean isConnected();

    CompletableFuture<Void> sendMessage(Message message);

    /**
     * @return Future completed with the broker's answer to this request
     */
    CompletableFuture<ResponseMessage> sendRequest(RequestMessage message);
}
