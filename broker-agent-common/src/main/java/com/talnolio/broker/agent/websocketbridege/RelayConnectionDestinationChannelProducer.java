/*
 * Creates the destination channel for a relay; the source handler listens on the returned future.
 */
package com.talnolio.broker.agent.websocketbridege;

import io.netty.channel.ChannelFuture;

public interface RelayConnectionDestinationChannelProducer {
    ChannelFuture produce(RelayConnection relayConnection);
}
