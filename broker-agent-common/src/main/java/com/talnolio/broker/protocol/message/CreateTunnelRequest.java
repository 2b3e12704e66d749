package com.talnolio.broker.protocol.message;

import com.talnolio.broker.protocol.MessageType;

/**
 * Sent by the broker: the agent opens a websocket at this path of the broker and relays it to a
 * local port.
 */
public class CreateTunnelRequest extends RequestMessage {

    private final String path;

    public CreateTunnelRequest(String path) {
        super(MessageType.CREATE_TUNNEL_REQUEST);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
