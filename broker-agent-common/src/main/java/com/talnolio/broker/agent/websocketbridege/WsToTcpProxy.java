package com.talnolio.broker.agent.websocketbridege;

import com.talnolio.broker.agent.BrokerConnectionConfig;
import com.talnolio.broker.agent.NettyUtil;

import io.netty.channel.ChannelFuture;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.net.URI;

import javax.net.ssl.SSLException;

public class WsToTcpProxy {


	private static final NioEventLoopGroup eventGroup = new NioEventLoopGroup();

	private final BrokerConnectionConfig connectionConfig;

	private final String tcpHostname;

	private final int tcpPort;

	public WsToTcpProxy(BrokerConnectionConfig connectionConfig, String tcpHostname, int tcpPort) throws SSLException {
		this.connectionConfig = connectionConfig;
		this.tcpHostname = tcpHostname;
		this.tcpPort = tcpPort;
	}

	public ChannelFuture connect() throws InterruptedException, IOException {

		final DefaultThreadFactory threadFactory = new DefaultThreadFactory("rebel-broker-tcp-proxy-event-group", true);
		// Passing 0 lets Netty pick its default thread count. The factory makes daemon threads.
		final NioEventLoopGroup eventGroup = new NioEventLoopGroup(0, threadFactory);

		/**
		 * Creates, for each relay connection, a TCP connection to the destination
		 * whose traffic is passed through that relay connection.
		 */
		RelayConnectionDestinationChannelProducer relayConnectionDestinationChannelProducer = (relayConnection) -> {
			// The TCP side runs on the relay channel's own event loop, so both ends of a pair
			// share one thread.
			return new TcpClientConnection(relayConnection.eventLoop())
					.connect(tcpHostname, tcpPort, new RelayConnectionDestinationHandler(relayConnection));
		};

		// Compression is off here. The frame codecs and relay handler follow BootstrapHandler in
		// the pipeline.
		ChannelFuture connectFuture = new WsClientConnection(eventGroup, connectionConfig, false)
				.connect(
						new WsClientConnection.BinaryWebSocketMessageDecoder(), // messages coming from broker via relay
						new WsClientConnection.BinaryWebSocketMessageEncoder(), // messages going to broker via relay
						new RelayConnectionSourceHandler(relayConnectionDestinationChannelProducer));
		// The group serves this one tunnel, so it ends with the tunnel's websocket.
		connectFuture.channel().closeFuture().addListener(f -> NettyUtil.shutdownGracefully(eventGroup));
		return connectFuture;
	}

	/**
	 * Usage: &lt;ws-uri&gt; &lt;tcp-hostname&gt; &lt;tcp-port&gt;.
	 * <p/>
	 * Usage with defaults:   ws://127.0.0.1:5000 -> 127.0.0.1:4000
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		try {
			// With fewer than three arguments the defaults are used, and extra arguments are
			// ignored.
			if (args.length < 3) {
				URI uri = URI.create("ws://127.0.0.1:5000");
				WsToTcpProxy p = new WsToTcpProxy(BrokerConnectionConfig.from(uri), "127.0.0.1", 4000);
				p.connect().channel().closeFuture().sync();
			} else {
				URI wsUri = URI.create(args[0]);
				// A non-numeric port throws NumberFormatException.
				WsToTcpProxy p = new WsToTcpProxy(BrokerConnectionConfig.from(wsUri), args[1], Integer.parseInt(args[2]));
				p.connect().channel().closeFuture().sync();
			}
		} finally {
			// Runs once the tunnel's websocket has closed.
			NettyUtil.shutdownGracefully(eventGroup);
		}
	}
}
