/*
 * Runs a local HTTP listener on the IPv4 loopback address that turns each routed connection into a
 * raw byte relay to a broker WebSocket endpoint. Each connection's first request head is passed to
 * the URI translator. If the translator returns a config, the HTTP codec is dropped, the request
 * is parked on the channel and the relay is started. If it returns null, the request goes to
 * NotFoundHandler instead. On the WebSocket side the parked request is re-encoded and written
 * before the relay is marked ready. The port reflects the real socket only after start, and close
 * runs stop and then shutdown.
 */
package com.talnolio.broker.agent.ide.proxy;

import com.talnolio.broker.agent.BrokerConnectionConfig;
import com.talnolio.broker.agent.NettyUtil;
import com.talnolio.broker.agent.log.ConsoleLogger;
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
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.AttributeKey;
import io.netty.util.NetUtil;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpProxy implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(HttpProxy.class);

    /**
     * Channel attribute on the source channel holding its decoded request, until the destination
     * side has sent it.
     */
    private static final AttributeKey<HttpRequest> PREAMBLE_HTTP_REQUEST = AttributeKey.newInstance("preamble-http-request");

    private final int port;
    private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);
    private final EventLoopGroup workerGroup = new NioEventLoopGroup();
    /**
     * Maps a request URI to the broker endpoint to relay to; a null result means the request has
     * no route and is answered through NotFoundHandler.
     */
    private final Function<String, BrokerConnectionConfig> urlTranslator;
    private final ConsoleLogger consoleLogger;

    /**
     * The bound server channel; it stays null until start succeeds, and getPort branches on it.
     */
    private Channel channel;

    public HttpProxy(ConsoleLogger consoleLogger, int port, Function<String, BrokerConnectionConfig> urlTranslator) {
        this.port = port;
        this.consoleLogger = consoleLogger;
        this.urlTranslator = urlTranslator;
    }

    /**
     * Before start this returns the configured port. While bound it returns the real local port,
     * so a proxy built with port 0 reports the port the OS assigned. After the channel closes it
     * returns -1.
     */
    public int getPort() {
        if (channel != null && channel.isOpen()) {
            return ((InetSocketAddress) channel.localAddress()).getPort();
        } else if (channel != null && !channel.isOpen()) {
            return -1;
        }
        return port;
    }


    public Channel start() {
        ServerBootstrap b = new ServerBootstrap();
        b.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, 100)
                .handler(new LoggingHandler(LogLevel.INFO))
                .childHandler(new HttpRequestChannelInitializer());

        try {
            // Binds only to 127.0.0.1. sync blocks until the bind completes and throws if it
            // fails; an interrupt while waiting is rethrown unchecked.
            ChannelFuture f = b.bind(NetUtil.LOCALHOST4, port).sync();
            channel = f.channel();
            log.info("HTTP Gateway started on port {}", getPort());
            consoleLogger.info("HTTP Gateway started on port " + getPort());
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
     * After the groups shut down they cannot accept a later start, so this is meant as the final
     * step.
     */
    public void shutdown() {
        NettyUtil.shutdownGracefully(bossGroup);
        NettyUtil.shutdownGracefully(workerGroup);
    }

    @Override
    public void close() throws Exception {
        stop();
        shutdown();
    }

    /**
     * Builds the pipeline for each accepted client: the HTTP codec, then the routing handler, then
     * the relay source handler.
     */
    private class HttpRequestChannelInitializer extends ChannelInitializer<SocketChannel> {
        private URI url;

        @Override
        public void initChannel(SocketChannel ch) {
            ChannelPipeline p = ch.pipeline();
            // HTTP codec; removed once the request is redirected to the relay
            p.addLast("httpServerCodec", new HttpServerCodec());
            // Only a request head triggers routing; body chunks and other decoded parts are passed
            // on unchanged.
            p.addLast(new SimpleChannelInboundHandler<HttpMessage>() {
                @Override
                protected void channelRead0(ChannelHandlerContext ctx, HttpMessage msg) throws Exception {
                    if (msg instanceof HttpRequest) {
                        HttpRequest httpRequest = (HttpRequest) msg;
                        BrokerConnectionConfig syncConnectionConfig = urlTranslator.apply(httpRequest.uri());
                        if(syncConnectionConfig != null) {
                            log.info("Redirecting {} to {}", httpRequest.uri(), syncConnectionConfig);
                            // The codec must go before the init event fires, so that later bytes
                            // from the client reach the relay undecoded. The head already decoded
                            // is kept in the attribute so it can be re-encoded on the far side.
                            ctx.pipeline().remove(HttpServerCodec.class);
                            ctx.channel().attr(PREAMBLE_HTTP_REQUEST).set(httpRequest);
                            ctx.channel().attr(RelayConnection.WS_URI).set(syncConnectionConfig);
                            // Fired from this context, so the event reaches only the handlers
                            // after this one, which is the relay source handler.
                            ctx.fireUserEventTriggered(UserEvent.CHANNEL_INIT_COMPLETE);
                        } else {
                            sendHttpNotFound(ctx, msg);
                        }
                    } else {
                        ctx.fireChannelRead(msg);
                    }
                }
            });
            p.addLast(new RelayConnectionSourceHandler(getDestinationChannelProducer()));
        }

        /**
         * Opens the WebSocket client on the relay's own event loop. The endpoint is read from the
         * WS_URI attribute that the routing handler set on the source channel.
         */
        private RelayConnectionDestinationChannelProducer getDestinationChannelProducer() {
            return relayConnection ->
                    new WsClientConnection(relayConnection.eventLoop(), relayConnection.srcChannel().attr(RelayConnection.WS_URI).get(), false)
                            .connect(
                                    new WsClientConnection.BinaryWebSocketMessageDecoder(),
                                    new WsClientConnection.BinaryWebSocketMessageEncoder(),
                                    new RelayDestinationWithPreambleHandler(relayConnection)
                            );
        }

        /**
         * removeLast takes off the last handler, which initChannel made the relay source handler,
         * and puts NotFoundHandler in its place. The HTTP codec stays, so a response can still be
         * encoded. The message is then re-fired from this handler so that it reaches the new one.
         */
        private void sendHttpNotFound(ChannelHandlerContext ctx, HttpMessage msg) {
            ChannelPipeline p = ctx.pipeline();
            p.removeLast();
            p.addLast(new NotFoundHandler());
            ctx.fireChannelRead(msg);
        }

        private class RelayDestinationWithPreambleHandler extends RelayConnectionDestinationHandler {

            public RelayDestinationWithPreambleHandler(RelayConnection relayConnection) {
                super(relayConnection);
            }
            @Override
            public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
                if (UserEvent.CHANNEL_INIT_COMPLETE.equals(evt)) {
                    // Taken and cleared at once, so a repeated init event skips straight to
                    // marking the destination ready.
                    HttpRequest preambleHttpRequest = relay.srcChannel().attr(PREAMBLE_HTTP_REQUEST).getAndSet(null);
                    // The encoder is added only for the preamble write. On success it is removed,
                    // so relayed bytes go out raw, and the relay is marked ready. On failure the
                    // destination channel is closed and the relay is never marked ready.
                    if (preambleHttpRequest != null) {
                        HttpRequestEncoder httpRequestEncoder = new HttpRequestEncoder();
                        ctx.pipeline().addLast(httpRequestEncoder);
                        ctx.channel().writeAndFlush(preambleHttpRequest).addListener(f -> {
                            if (!f.isSuccess()) {
                                log.error("Failed to write HTTP request preamble", f.cause());
                                ctx.channel().close();
                            } else {
                                ctx.pipeline().remove(httpRequestEncoder);
                                relay.destinationChannelReady();
                            }
                        });
                    } else {
                        // No request was parked, so there is nothing to replay and the relay can
                        // start at once.
                        relay.destinationChannelReady();
                    }
                } else {
                    ctx.fireUserEventTriggered(evt);
                }
            }
        }

    }

}
