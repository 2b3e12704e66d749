/*
 * Handles the destination side of a relay. It attaches its channel to the shared RelayConnection
 * on registration and completes the relay's ready promise when CHANNEL_INIT_COMPLETE arrives. Each
 * inbound buffer is copied to the source channel, and the whole relay is closed when the
 * destination goes inactive.
 */
package com.talnolio.broker.agent.websocketbridege;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelayConnectionDestinationHandler extends SimpleChannelInboundHandler<ByteBuf>  {
    private static final Logger log = LoggerFactory.getLogger(RelayConnectionDestinationHandler.class);

    protected final RelayConnection relay;

    public RelayConnectionDestinationHandler(RelayConnection relay) {
        this.relay = relay;
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        log.debug("RLYDST({}) destination channel registered {}", ctx.channel().id(), ctx.channel());
        // Registration comes before the connect completes, so dst is set before
        // destinationChannelReady reads it.
        this.relay.setDst(ctx.channel());
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        log.debug("RLYDST({}) destination channel active, triggering 'destinationChannelReady'", ctx.channel().id());
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // CHANNEL_INIT_COMPLETE, such as the one BootstrapHandler fires once the channel is
        // active, marks the destination ready.
        if (UserEvent.CHANNEL_INIT_COMPLETE.equals(evt)) {
            this.relay.destinationChannelReady();
        }
        ctx.fireUserEventTriggered(evt);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        log.debug("RLYDST({}) destination channel close", ctx.channel().id());
        // A destination that ends before it was ready has failed. Losing the destination also
        // closes the source.
        if (!relay.dstChannelReadyPromise().isDone()) {
            relay.destinationChannelFailed(new IOException("Destination channel inactive"));
        }
        relay.close();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
        log.trace("RLYDST({}) destination channel read", ctx.channel().id());
        if (relay.srcChannel() != null && relay.srcChannel().isActive()) {
            // The buffer is retained because the superclass releases msg when channelRead0
            // returns; the write takes over that extra reference.
            relay.srcChannel().writeAndFlush(msg.retain()).addListener(f2 -> {
                if (!f2.isSuccess()) {
                    log.error("RLYDST({}) failed to write into srcChannel={}", ctx.channel().id(), relay.srcChannel(), f2.cause());
                    System.err.println("Failed to write to WebSocket channel: " + f2.cause());
                    relay.close();
                }
                else {
                    // The next destination read is requested only after the write to the source
                    // succeeds, so reading from the destination keeps pace with the source.
                    relay.dstChannel().read();
                }
            });
        }
        else {
            // The buffer is not retained here, so the superclass releases it and the data is
            // dropped.
            log.error("RLYDST({}) read triggerd when channel not ready srcChannel={}", ctx.channel().id(), relay.srcChannel());
        }
    }
}
