/*
 * Listens on the IPv4 loopback address and relays every accepted TCP connection to one broker
 * WebSocket endpoint fixed at construction. Each client channel gets a source handler. Once the
 * channel is active, that handler stores the config on the channel and fires the init event
 * through the whole pipeline. The producer then opens a WebSocket client on the relay's event loop
 * with a plain destination handler. The constructor registers a JVM shutdown hook that calls
 * close, so the server channel and both event loop groups are released whether close is called
 * directly or at JVM exit.
 */
package com.talnolio.broker.agent.ide.proxy;

import com.talnolio.broker.agent.BrokerConnectionConfig;
import com.talnolio.broker.agent.NettyUtil;
import com.talnolio.broker.agent.websocketbridege.RelayConnection;
import com.talnolio.broker.agent.websocketbridege.RelayConnectionDestinationChannelProducer;
import com.talnolio.broker.agent.websocketbridege.RelayConnectionDestinationHandler;
import com.talnolio.broker.agent.websocketbridege.RelayConnectionSourceHandler;
import com.talnolio.broker.agent.websocketbridege.UserEvent;
import com.talnolio.broker.agent.websocketbridege.WsClientConnection;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.NetUtil;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpProxy implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(TcpProxy.class);

    private final int port;
    private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);
    private final EventLoopGroup workerGroup = new NioEventLoopGroup();
    private final BrokerConnectionConfig connectionConfig;
    private Channel channel;
    /**
     * Kept so that close can unregister the same hook that the constructor registered.
     */
    private Thread shutdownHook;

    public TcpProxy(int port, BrokerConnectionConfig connectionConfig) {
        this.port = port;
        this.connectionConfig = connectionConfig;
        // Each instance registers its own JVM shutdown hook, which close() removes again.
        addShutdownHook();
    }

    /**
     * Unlike HttpProxy, this returns to the configured port once the channel is closed, instead of
     * returning -1.
     */
    public int getPort() {
        if (channel != null && channel.isOpen()) {
            return ((InetSocketAddress) channel.localAddress()).getPort();
        }
        return port;
    }

    public Channel start() {
        ServerBootstrap b = new ServerBootstrap();
        b.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, 100)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) {
                        ChannelPipeline p = ch.pipeline();
                        p.addLast(new TcpRelayConnectionSourceHandler(connectionConfig, new WSDestinationChannelProducer()));
                    }
                });

        try {
            ChannelFuture f = b.bind(NetUtil.LOCALHOST4, port).sync();
            channel = f.channel();
            log.info("TCP Gateway started on port {}. Traffic will be forwarded to {}", getPort(), connectionConfig.getUrl());
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        return channel;
    }

    public void stop() {
        if (channel != null) {
            channel.close();
        }
    }

    /**
     * Removing the hook here keeps a directly closed proxy from being closed a second time at JVM
     * exit. When the hook itself is running, removal throws and the exception is ignored.
     */
    @Override
    public void close() throws Exception {
        stop();
        NettyUtil.shutdownGracefully(bossGroup);
        NettyUtil.shutdownGracefully(workerGroup);
        try {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        } catch (IllegalStateException shuttingDown) {
            // The JVM is already running its shutdown hooks, this one among them.
        }
    }

    private void addShutdownHook() {
        // The hook thread calls the same close, and wraps any exception it throws as unchecked.
        Runtime.getRuntime().addShutdownHook(shutdownHook = new Thread(() -> {
            try {
                close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
    }

    private static class TcpRelayConnectionSourceHandler extends RelayConnectionSourceHandler {

        private final BrokerConnectionConfig connectionConfig;

        public TcpRelayConnectionSourceHandler(BrokerConnectionConfig connectionConfig, WSDestinationChannelProducer producer) {
            super(producer);
            this.connectionConfig = connectionConfig;
        }

        /**
         * super runs first so the base handler sees the activation before the endpoint is stored.
         * Firing from the pipeline rather than from ctx starts the init event at the head, so
         * every handler, this one included, receives it.
         */
        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            super.channelActive(ctx);
            ctx.channel().attr(RelayConnection.WS_URI).set(connectionConfig);
            ctx.pipeline().fireUserEventTriggered(UserEvent.CHANNEL_INIT_COMPLETE);
        }
    }

    private static class WSDestinationChannelProducer implements RelayConnectionDestinationChannelProducer {

        @Override
        public ChannelFuture produce(RelayConnection relayConnection) {
            // The endpoint is taken from the relay connection itself, not read from the source
            // channel attribute as the HTTP producer does.
            return new WsClientConnection(relayConnection.eventLoop(), relayConnection.getConnectionConfig(), false)
                    .connect(
                            new WsClientConnection.BinaryWebSocketMessageDecoder(),
                            new WsClientConnection.BinaryWebSocketMessageEncoder(),
                            new RelayConnectionDestinationHandler(relayConnection)
                    );
        }

    }

}
