/*
 * Opens WebSocket client connections with Netty. Each connect call clones a prepared bootstrap and
 * builds a pipeline in this order: optional TLS, the HTTP codec and aggregator, optional
 * compression, the WebSocket handshake handler, a BootstrapHandler, then the caller's handlers.
 * BootstrapHandler turns the handshake result into a promise. When that promise succeeds, it fires
 * CHANNEL_INIT_COMPLETE down the pipeline, so later handlers know the socket can be used. The
 * static nested handlers convert between ByteBuf and text or binary frames, so caller handlers can
 * work on raw bytes.
 */
package com.talnolio.broker.agent.websocketbridege;

import com.talnolio.broker.agent.BrokerConnectionConfig;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolConfig;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketClientCompressionHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.util.concurrent.Promise;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WsClientConnection {

	private final EventLoopGroup eventGroup;

	private final Bootstrap bootstrap;

	private final BrokerConnectionConfig connectionConfig;

	private final SslContext sslCtx;

	/**
	 * Controls two things together: whether the compression handler is added, and whether the
	 * handshake allows extensions. The two-argument constructor sets it to true.
	 */
	private final boolean useCompression;

	/**
	 * Holds the future of the most recent connect call; each call replaces it.
	 */
	private ChannelFuture channelFuture;

	public WsClientConnection(EventLoopGroup eventGroup, BrokerConnectionConfig connectionConfig) {
		this(eventGroup, connectionConfig, true);
	}

	public WsClientConnection(EventLoopGroup eventGroup, BrokerConnectionConfig connectionConfig, boolean useCompression) {
		this.connectionConfig = connectionConfig;
		this.eventGroup = eventGroup;
		this.useCompression = useCompression;
		this.bootstrap = new Bootstrap();
		// Computed once per instance. It is null when the config is not secured, and then
		// initChannel adds no TLS handler.
		this.sslCtx = createSslContext(connectionConfig);

		// Only the group and channel type are set here. Each connect sets its handler on a clone,
		// so this template is never changed and can be reused.
		bootstrap.group(eventGroup).channel(NioSocketChannel.class);
	}

	private ChannelInitializer<SocketChannel> createChannelInitializer(BrokerConnectionConfig connectionConfig, ChannelHandler[] handlers) {
		return new ChannelInitializer<SocketChannel>() {

			@Override
			protected void initChannel(SocketChannel ch) {
				ChannelPipeline p = ch.pipeline();
				if (sslCtx != null) {
					// TLS goes first so that every handler after it sees plain bytes; the engine
					// is given the configured peer host and port.
					p.addLast(sslCtx.newHandler(ch.alloc(), connectionConfig.getHostname(), connectionConfig.getPort()));
				}
				// The aggregator merges the handshake response into one full message and caps it
				// at 8192 bytes.
				p.addLast(
						new HttpClientCodec(),
						new HttpObjectAggregator(8192)
				);
				// Compression sits before the protocol handler so it can take part in extension
				// negotiation during the handshake.
				if (useCompression) {
					p.addLast(WebSocketClientCompressionHandler.INSTANCE);
				}
				// customHeaders gets null when there is no token. BootstrapHandler comes after the
				// protocol handler so it receives both the handshake events and the decoded
				// frames.
				p.addLast(
						new WebSocketClientProtocolHandler(
								WebSocketClientProtocolConfig.newBuilder()
										.webSocketUri(connectionConfig.getUrl())
										.version(WebSocketVersion.V13)
										.allowExtensions(useCompression)
										.customHeaders(buildAuthHeader())
										.build()),
						new BootstrapHandler()
				);
				// Caller handlers go last, so they see the frames BootstrapHandler passes on and
				// the CHANNEL_INIT_COMPLETE event.
				if (handlers != null) {
					for (ChannelHandler handler : handlers) {
						p.addLast(handler);
					}
				}
			}
		};
	}

	public ChannelFuture connect() throws InterruptedException, IOException {
		return connect(new ChannelHandler[0]);
	}

	public ChannelFuture connect(ChannelHandler... handlers) {
		// The clone keeps group and channel type, while the new initializer gives this connection
		// its own handler list.
		channelFuture = bootstrap.clone().handler(createChannelInitializer(connectionConfig, handlers)).connect(connectionConfig.getHostname(), connectionConfig.getPort());
		return channelFuture;
	}

	public ChannelFuture connect(SimpleChannelInboundHandler<? extends WebSocketFrame> wsHandler, ChannelHandler... handlers) {
		// The wsHandler goes first; for connect(h, a, b) the pipeline tail becomes h, a, b.
		List<ChannelHandler> handlerList = new ArrayList<>(handlers.length + 1);
		handlerList.add(wsHandler);
		handlerList.addAll(Arrays.asList(handlers));
		channelFuture = bootstrap.clone()
				.handler(createChannelInitializer(connectionConfig, handlerList.toArray(new ChannelHandler[0])))
				.connect(connectionConfig.getHostname(), connectionConfig.getPort());
		return channelFuture;
	}

	private SslContext createSslContext(BrokerConnectionConfig connectionConfig) {
		return connectionConfig.isSecured() ? connectionConfig.getSslContext() : null;
	}

	private HttpHeaders buildAuthHeader() {
		DefaultHttpHeaders httpHeaders = null;
		// A null or empty token gives null headers and no Authorization header; a token "abc"
		// gives "Bearer abc".
		if (connectionConfig.getAuthToken() != null && !connectionConfig.getAuthToken().isEmpty()) {
			httpHeaders = new DefaultHttpHeaders();
			httpHeaders.add("Authorization", String.format("Bearer %s", connectionConfig.getAuthToken()));
		}
		return httpHeaders;
	}

	/**
	 * Bootstrap handler that captures connection and handshake events.
	 * <p/>
	 * A completed handshake is signalled through a Promise, which fires a channel-init-complete user event on success.
	 */
	public static class BootstrapHandler extends SimpleChannelInboundHandler<WebSocketFrame> {

		private static final Logger log = LoggerFactory.getLogger(BootstrapHandler.class);

		/**
		 * Created in channelRegistered. The other callbacks read it and expect registration to
		 * have happened first. Each channel init creates a new BootstrapHandler, so each channel
		 * has its own promise.
		 */
		private Promise<BootstrapHandler> connectedPromise;


		public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
			log.trace("WS {} |- channel registered", ctx.channel().id());
			/**
			 * mark channel init success with event
			 */
			connectedPromise = ctx.executor().newPromise();
			// The listener only acts on success; a failure fires no event from here.
			connectedPromise.addListener(f -> {
				if (f.isSuccess()) {
					ctx.fireUserEventTriggered(UserEvent.CHANNEL_INIT_COMPLETE);
				}
			});
			ctx.fireChannelRegistered();
		}

		public void channelInactive(ChannelHandlerContext ctx) throws Exception {
			log.debug("WS {} |- channel inactive", ctx.channel().id());

			// The isDone check is needed because setFailure on a finished promise throws
			// IllegalStateException.
			if (!connectedPromise.isDone()) {
				connectedPromise.setFailure(new IOException("Channel inactive"));
			}

			ctx.fireChannelInactive();
		}

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame msg) throws Exception {
			log.debug("WS {} |- received message: {}", ctx.channel().id(), msg);
			// SimpleChannelInboundHandler releases msg after channelRead0 returns. The retain
			// keeps the frame alive for the next handler, which must release it.
			ctx.fireChannelRead(msg.retain());
		}


		@Override
		public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
			if (evt instanceof WebSocketClientProtocolHandler.ClientHandshakeStateEvent) {
				WebSocketClientProtocolHandler.ClientHandshakeStateEvent handshakeState = ((WebSocketClientProtocolHandler.ClientHandshakeStateEvent) evt);

				if (handshakeState == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
					log.debug("WS {} |- handshake completed", ctx.channel().id());
					// Completing the promise runs the listener set in channelRegistered, which
					// fires CHANNEL_INIT_COMPLETE.
					connectedPromise.setSuccess(this);
				} else if (handshakeState == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_ISSUED) {
					log.debug("WS {} |- handshake issued", ctx.channel().id());
				} else if (handshakeState == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_TIMEOUT) {
					log.error("WS {} |- handshake timed out", ctx.channel().id());
					// The channel is closed after pending writes flush, and the promise is then
					// failed so that waiters see the timeout.
					closeOnFlush(ctx.channel());
					connectedPromise.setFailure(new IOException("Handshake timeout"));
				} else {
					log.trace("Skipping User event: {}", evt);
					// Any other handshake state is passed on unchanged by the superclass.
					super.userEventTriggered(ctx, evt);
				}
			} else {
				// Events that are not about the handshake go on to the next handler.
				ctx.fireUserEventTriggered(evt);
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
			log.error("WS {} |- exception caught", ctx.channel().id(), cause);

			// Failures that happen after the handshake has completed leave the promise alone.
			if (!connectedPromise.isDone()) {
				connectedPromise.setFailure(cause);
			}

			ctx.fireExceptionCaught(cause);
		}

		public Promise<BootstrapHandler> getConnectedPromise() {
			return connectedPromise;
		}
	}

	/**
	 * Closes the specified channel after all queued write requests are flushed.
	 */
	public static void closeOnFlush(Channel ch) {
		if (ch != null && ch.isActive()) {
			// Writing an empty buffer flushes what is queued, and the CLOSE listener closes the
			// channel once that write finishes. A null or inactive channel is left untouched.
			ch.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
		}
	}

	/**
	 * Accepts bytebuf messages and writes them as TextWebSocketFrames to the pipeline
	 */
	public static class ByteBufToTextWebSocketOutboundHandler extends ChannelOutboundHandlerAdapter {

		@Override
		public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
			if (msg instanceof ByteBuf) {
				ByteBuf content = (ByteBuf) msg;
				// The frame takes ownership of the buffer without a retain, so releasing the frame
				// releases the content. Any message that is not a ByteBuf passes through
				// unchanged.
				ctx.write(new TextWebSocketFrame(content), promise);
			} else {
				super.write(ctx, msg, promise);
			}
		}
	}

	public static class BinaryWebSocketMessageEncoder extends MessageToMessageEncoder<ByteBuf> {

		@Override
		protected void encode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
			// MessageToMessageEncoder releases msg after encode, so the retain keeps the bytes
			// valid inside the new frame.
			out.add(new BinaryWebSocketFrame(msg.retain()));
		}
	}

	public static class TextWebSocketToByteBufInputHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame msg) throws Exception {
			// The retain balances the automatic release of the frame, so the content buffer lives
			// on for the next handler.
			ctx.fireChannelRead(msg.content().retain());
		}
	}

	public static class BinaryWebSocketMessageDecoder extends MessageToMessageDecoder<BinaryWebSocketFrame> {

		@Override
		protected void decode(ChannelHandlerContext ctx, BinaryWebSocketFrame msg, List<Object> out) throws Exception {
			// As with the encoder, the decoder releases the frame after decode, so the content is
			// retained before it is passed on.
			out.add(msg.content().retain());
		}
	}

}
