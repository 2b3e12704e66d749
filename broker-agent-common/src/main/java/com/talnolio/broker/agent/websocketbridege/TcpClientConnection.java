/*
 * Opens outbound NIO TCP connections from one shared Bootstrap. Each channel's pipeline gets a
 * fresh BootstrapHandler followed by an optional terminal handler. BootstrapHandler turns the
 * channel's first activation into a CHANNEL_INIT_COMPLETE user event for the handlers after it, or
 * closes the channel if it goes inactive or fails first. Received buffers pass through it
 * unchanged.
 */
package com.talnolio.broker.agent.websocketbridege;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.Promise;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reusable TCP Client connection based on Netty EventLoopGroup. You can connect with this client
 * multiple times to the same or different endpoint and specify your own channel handler if needed.
 *
 */
public class TcpClientConnection {
    private final EventLoopGroup eventGroup;
    private final Bootstrap bootstrap;

    public TcpClientConnection(EventLoopGroup eventGroup) {
        this.bootstrap = new Bootstrap();
        this.eventGroup = eventGroup;
        // Only the group and channel type are set on the shared bootstrap; per-connection handlers
        // go on clones.
        this.bootstrap.group(eventGroup).channel(NioSocketChannel.class);
    }

    /**
     * The terminal handler is added as given, so each connect call needs its own instance unless
     * the handler is marked sharable, since Netty rejects adding a non-sharable handler to a
     * second pipeline.
     */
    private static ChannelInitializer<SocketChannel> createChannelInitializer(SimpleChannelInboundHandler<ByteBuf> terminalHandler) {
        return new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel ch) throws Exception {
                ChannelPipeline p = ch.pipeline();
                p.addLast(new BootstrapHandler());
                if (terminalHandler != null) {
                    p.addLast(terminalHandler);
                }
            }
        };
    }

    public ChannelFuture connect(String host, int port, SimpleChannelInboundHandler<ByteBuf> terminalHandler) {
        // Cloning keeps the shared bootstrap free of per-connection handlers, so connects with
        // different terminal handlers do not interfere.
        return this.bootstrap
                .clone()
                .handler(createChannelInitializer(terminalHandler))
                .connect(host, port);
    }

    public static class BootstrapHandler extends SimpleChannelInboundHandler<ByteBuf> {
        private static final Logger log = LoggerFactory.getLogger(BootstrapHandler.class);

        /**
         * Created in channelRegistered; the other callbacks assume registration has already run
         * and the promise is non-null.
         */
        private Promise<BootstrapHandler> readyPromise;

        @Override
        public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
            log.trace("TCP {} |- channel registered", ctx.channel().id());
            readyPromise = ctx.executor().<BootstrapHandler>newPromise();
            // The promise completes once. Success fires the init event to the handlers after this
            // one, and failure closes the channel.
            readyPromise.addListener(f -> {
                if (f.isSuccess()) {
                    log.info("TCP {} |- firing event 'CONNECTED'", ctx.channel().id());
                    ctx.fireUserEventTriggered(UserEvent.CHANNEL_INIT_COMPLETE);
                }
                else {
                    log.error("TCP {} |- Ready channel promise failed, closing channel", ctx.channel().id(), f.cause());
                    ctx.close();
                }
            });
            ctx.fireChannelRegistered();
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            log.debug("TCP {} |- channel inactive", ctx.channel().id());
            // A channel that goes inactive before activation, for example after a failed connect,
            // fails the promise and so gets closed. The isDone guard avoids setFailure throwing on
            // a promise that is already complete.
            if (!readyPromise.isDone())
                readyPromise.setFailure(new IOException("Channel inactive"));
            ctx.fireChannelInactive();
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            log.info("TCP {} |- channel active", ctx.channel().id());
            // Only the first activation completes the promise.
            if (!readyPromise.isDone())
                readyPromise.setSuccess(this);
            ctx.fireChannelActive();
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
            log.debug("TCP {} |- received message: {}", ctx.channel().id(), msg);
            // retain() balances the release the superclass performs after channelRead0, so the
            // next handler receives a live buffer and owns that reference.
            ctx.fireChannelRead(msg.retain());
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            log.error("TCP {} |- exception caught", ctx.channel().id(), cause);
            // An error before activation fails the promise and closes the channel; after that,
            // errors are only forwarded.
            if (!readyPromise.isDone())
                readyPromise.setFailure(cause);
            ctx.fireExceptionCaught(cause);
        }

        public Promise<BootstrapHandler> getReadyPromise() {
            return readyPromise;
        }
    }
}
