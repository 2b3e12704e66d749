/*
 * Creates a RelayConnection when its channel registers, and asks the producer for a destination
 * channel once CHANNEL_INIT_COMPLETE arrives. It forwards each inbound buffer only after the
 * relay's ready promise succeeds. Registration must come before the init event and any read, since
 * the relay field is null until then.
 */
package com.talnolio.broker.agent.websocketbridege;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relays bytes read from the source channel to a destination channel that is
 * produced once the source channel has finished its initialization.
 */
public class RelayConnectionSourceHandler extends SimpleChannelInboundHandler<ByteBuf> {
    private static final Logger log = LoggerFactory.getLogger(RelayConnectionSourceHandler.class);

    /**
     * Overwritten on every registration, so each source channel needs its own handler instance.
     */
    private RelayConnection relayConnection;
    private final RelayConnectionDestinationChannelProducer destinationChannelProducer;

    public RelayConnectionSourceHandler(RelayConnectionDestinationChannelProducer destinationChannelProducer) {
        this.destinationChannelProducer = destinationChannelProducer;
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        log.debug("RLYSRC({}) registered", ctx.channel().id());
        // The promise comes from the channel's executor, so its listeners run on the source event
        // loop.
        this.relayConnection = new RelayConnection(ctx.channel(), ctx.channel().eventLoop(), ctx.executor().newPromise());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        log.debug("RLYSRC({}) inactive", ctx.channel().id());
        this.relayConnection.close();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (UserEvent.CHANNEL_INIT_COMPLETE.equals(evt)) {
            log.debug("RLYSRC({}) connected", ctx.channel().id());
            // attr().get() returns null if no config was attached to the channel.
            this.relayConnection.setConnectionConfig(ctx.channel().attr(RelayConnection.WS_URI).get());
            // Success is only logged; readiness is signalled separately, when the destination's
            // own init event reaches its handler.
            destinationChannelProducer.produce(this.relayConnection).addListener(destinationChannelFuture -> {
                if (destinationChannelFuture.isSuccess()) {
                    log.debug("RLYSRC({}) destination channel created {}", ctx.channel().id(), destinationChannelFuture.get());
                }
                else {
                    log.error("RLYSRC({}) destination channel creation failed", ctx.channel().id(), destinationChannelFuture.cause());
                    // A failed destination creation fails the chunks waiting for it, and closes
                    // both channels through the relay.
                    this.relayConnection.destinationChannelFailed(destinationChannelFuture.cause());
                    this.relayConnection.close();
                }
            });
        }
        ctx.fireUserEventTriggered(evt);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
        log.trace("RLYSRC({}) destination channel read {}", ctx.channel().id(), msg);
        // This extra reference keeps the buffer alive past the superclass's release, because the
        // write happens later inside the promise listener.
        msg.retain();

        // Chunks that arrive before the destination is ready wait as listeners and are written in
        // arrival order once it succeeds. If the promise is already done, the listener runs
        // straight away.
        this.relayConnection.dstChannelReadyPromise().addListener(f -> {
            if (f.isSuccess()) {
                Channel channel = relayConnection.dstChannel();
                // writeAndFlush takes over the retained reference and releases it once the write
                // is done.
                channel.writeAndFlush(msg).addListener(f2 -> {
                    if (!f2.isSuccess()) {
                        log.error("RLYSRC({}) failed to write to destination channel {}", ctx.channel().id(), relayConnection.dstChannel().id(), f2.cause());
                        relayConnection.close();
                    }
                    else {
                        log.trace("RLYSRC({}) triggering read on src channel", ctx.channel().id());
                        // The next source read is requested only after the destination write
                        // completes, which gives back-pressure from destination to source.
                        relayConnection.srcChannel().read();
                    }
                });
            }
            else {
                log.error("RLYSRC({}) destination channel failed, shutting down relay connection {}", ctx.channel().id(), relayConnection, f.cause());
                // Nothing will write this buffer, so the reference added on read is released here.
                msg.release();
                relayConnection.close();
            }
        });
    }
}
