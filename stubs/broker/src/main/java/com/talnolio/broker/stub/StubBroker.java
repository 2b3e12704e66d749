/*
 * Stand-in for the broker server, which is not part of this project. It does what the agents need
 * of a broker: it registers agents and JVMs on their control channel (/agent, or any path not below),
 * prints what they send, and joins tunnels. A websocket at /jvm/{jvmId}/{kind} is held as one end of
 * a new tunnel T, and the JVM's agent is sent CreateTunnelRequest(/tunnel/T/{kind}/reverse);
 * websockets at /tunnel/{key} and /tunnel/{key}/reverse are the two ends of one tunnel. It never
 * reports a licence.
 */
package com.talnolio.broker.stub;

import com.google.gson.Gson;
import com.talnolio.broker.agent.NettyUtil;
import com.talnolio.broker.agent.ProtocolMessageProcessor;
import com.talnolio.broker.protocol.message.CreateTunnelRequest;
import com.talnolio.broker.protocol.message.Message;
import com.talnolio.broker.protocol.message.RegisterAgentRequest;
import com.talnolio.broker.protocol.message.RegisterAgentResponse;
import com.talnolio.broker.protocol.message.RegisterJvmRequest;
import com.talnolio.broker.protocol.message.RegisterJvmResponse;
import com.talnolio.broker.protocol.message.RequestMessage;
import com.talnolio.broker.protocol.message.SyncJvmRequest;
import com.talnolio.broker.protocol.model.BrokerInfo;
import com.talnolio.broker.protocol.model.JVM;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolConfig;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.util.NetUtil;
import io.netty.util.ReferenceCountUtil;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;

public class StubBroker implements AutoCloseable {

    private static final Gson GSON = new Gson();

    private final EventLoopGroup group = new NioEventLoopGroup();
    private final SslContext sslContext;
    private final Map<UUID, Channel> controlChannels = new ConcurrentHashMap<>();
    private final Map<UUID, JVM> jvms = new ConcurrentHashMap<>();
    private final Map<String, Tunnel> tunnels = new ConcurrentHashMap<>();
    private Channel serverChannel;

    /**
     * @param sslContext Serves wss with this context; null serves ws
     */
    public StubBroker(SslContext sslContext) {
        this.sslContext = sslContext;
    }

    /**
     * Usage: StubBroker [port] [PKCS12-keystore password]. With a keystore it serves wss.
     */
    public static void main(String[] args) throws Exception {
        SslContext sslContext = args.length > 2 ? serverSslContext(args[1], args[2].toCharArray()) : null;
        StubBroker broker = new StubBroker(sslContext);
        int port = broker.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub broker listening at " + (sslContext != null ? "wss" : "ws") + "://127.0.0.1:" + port + "/agent");
        broker.serverChannel.closeFuture().sync();
    }

    public static SslContext serverSslContext(String keystore, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        return SslContextBuilder.forServer(keyManagerFactory).build();
    }

    /**
     * @param port 0 picks a free port
     * @return The port it listens on
     */
    public int start(int port) throws InterruptedException {
        serverChannel = new ServerBootstrap()
                .group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        if (sslContext != null) {
                            ch.pipeline().addLast(sslContext.newHandler(ch.alloc()));
                        }
                        ch.pipeline().addLast(
                                new HttpServerCodec(),
                                new HttpObjectAggregator(65536),
                                new WebSocketServerProtocolHandler(WebSocketServerProtocolConfig.newBuilder()
                                        .websocketPath("/")
                                        .checkStartsWith(true)
                                        .build()),
                                new BrokerSocket());
                    }
                })
                .bind(NetUtil.LOCALHOST4, port).sync().channel();
        return ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    /**
     * @return The last state that the JVM synced, null before its first sync
     */
    public JVM getJvm(UUID jvmId) {
        return jvms.get(jvmId);
    }

    @Override
    public void close() {
        serverChannel.close().syncUninterruptibly();
        NettyUtil.shutdownGracefully(group).syncUninterruptibly();
    }

    private static void send(Channel channel, Message message) {
        channel.writeAndFlush(new TextWebSocketFrame(GSON.toJson(message)));
    }

    /**
     * One websocket: a control channel, or an end of a tunnel.
     */
    private class BrokerSocket extends SimpleChannelInboundHandler<WebSocketFrame> {

        private Tunnel tunnel;

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
            if (!(evt instanceof WebSocketServerProtocolHandler.HandshakeComplete)) {
                ctx.fireUserEventTriggered(evt);
                return;
            }
            WebSocketServerProtocolHandler.HandshakeComplete handshake = (WebSocketServerProtocolHandler.HandshakeComplete) evt;
            String path = new QueryStringDecoder(handshake.requestUri()).path();
            if (path.startsWith("/jvm/")) {
                String[] parts = path.split("/");
                Channel control = controlChannels.get(UUID.fromString(parts[2]));
                if (control == null) {
                    System.out.println("No JVM " + parts[2] + " is registered, closing " + path);
                    ctx.close();
                    return;
                }
                String key = UUID.randomUUID() + "/" + parts[3];
                joinTunnel(ctx.channel(), key, false);
                send(control, new CreateTunnelRequest("/tunnel/" + key + "/reverse"));
                System.out.println("Tunnel " + key + " requested from JVM " + parts[2]);
            } else if (path.startsWith("/tunnel/")) {
                String key = path.substring("/tunnel/".length());
                boolean reverse = key.endsWith("/reverse");
                joinTunnel(ctx.channel(), reverse ? key.substring(0, key.length() - "/reverse".length()) : key, reverse);
            } else {
                System.out.println("Agent connected at " + path + (handshake.requestHeaders().contains(HttpHeaderNames.AUTHORIZATION) ?
                        " with" : " without") + " an Authorization header");
            }
        }

        private void joinTunnel(Channel channel, String key, boolean reverse) {
            tunnel = tunnels.computeIfAbsent(key, Tunnel::new);
            tunnel.join(channel, reverse);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) {
            if (tunnel != null) {
                tunnel.relay(ctx.channel(), frame);
            } else if (frame instanceof TextWebSocketFrame) {
                onControlMessage(ctx.channel(), ProtocolMessageProcessor.decode(((TextWebSocketFrame) frame).text()));
            }
        }

        private void onControlMessage(Channel channel, Message message) {
            System.out.println("Received " + GSON.toJson(message));
            if (message instanceof RegisterAgentRequest) {
                UUID agentId = UUID.randomUUID();
                System.out.println("Registered agent " + agentId);
                send(channel, new RegisterAgentResponse(((RequestMessage) message)._requestId(), agentId,
                        new BrokerInfo(false, "This stand-in broker has no licence")));
            } else if (message instanceof RegisterJvmRequest) {
                UUID jvmId = UUID.randomUUID();
                controlChannels.put(jvmId, channel);
                channel.closeFuture().addListener(f -> controlChannels.remove(jvmId));
                System.out.println("Registered JVM " + jvmId);
                send(channel, new RegisterJvmResponse(((RequestMessage) message)._requestId(), jvmId));
            } else if (message instanceof SyncJvmRequest) {
                JVM jvm = ((SyncJvmRequest) message).getJvm();
                jvms.put(jvm.getId(), jvm);
            }
        }
    }

    /**
     * Two websockets whose frames are relayed to each other. Frames that come before the other end
     * is there are held for it; when one end closes, so does the other.
     */
    private class Tunnel {

        private final String key;
        private final Channel[] ends = new Channel[2];
        private final List<WebSocketFrame> held = new ArrayList<>();

        Tunnel(String key) {
            this.key = key;
        }

        synchronized void join(Channel channel, boolean reverse) {
            ends[reverse ? 1 : 0] = channel;
            if (ends[reverse ? 0 : 1] != null) {
                held.forEach(channel::write);
                channel.flush();
                held.clear();
            }
            channel.closeFuture().addListener(f -> close());
        }

        synchronized void relay(Channel from, WebSocketFrame frame) {
            Channel peer = from == ends[0] ? ends[1] : ends[0];
            if (peer != null) {
                peer.writeAndFlush(frame.retain());
            } else {
                held.add(frame.retain());
            }
        }

        synchronized void close() {
            tunnels.remove(key);
            for (Channel end : ends) {
                if (end != null) {
                    end.close();
                }
            }
            held.forEach(ReferenceCountUtil::release);
            held.clear();
        }
    }
}
