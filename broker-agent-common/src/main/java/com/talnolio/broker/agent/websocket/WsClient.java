/*
 * Keeps at most one Netty channel to the broker's websocket, on a single event-loop thread that
 * also runs reconnects and callers' scheduled tasks. Every way of ending a connection goes through
 * closeConnection, which records the first cause, and the channel's close listener handleClosed,
 * which clears the state, reports that cause and may schedule the next attempt. Synchronized
 * methods guard channel, closeCause and reconnect, which callers and the event-loop thread share.
 */
package com.talnolio.broker.agent.websocket;

import com.talnolio.broker.agent.BrokerConnectionConfig;
import com.talnolio.broker.agent.ConnectionStatus;
import com.talnolio.broker.agent.ConnectionStatusListener;
import com.talnolio.broker.agent.NettyUtil;
import com.talnolio.broker.agent.log.ConsoleLogger;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolConfig;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.ScheduledFuture;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Websocket client of the broker's control channel. Each attempt reports CONNECTING (RECONNECTING
 * for a scheduled retry), then CONNECTED once the websocket handshake is done, and DISCONNECTED
 * with the cause when the connection fails or closes; while retry is enabled it connects again
 * after a delay.
 */
public class WsClient {

    private static final Logger log = LoggerFactory.getLogger(WsClient.class);

    private static final int RECONNECT_DELAY_SECONDS = 2;

    private final BrokerConnectionConfig connectionConfig;
    private final ConsoleLogger consoleLogger;
    private final ConnectionStatusListener statusListener;
    private final WsMessageListener messageListener;
    private final SslContext sslCtx;
    /**
     * One daemon thread runs the socket I/O, the reconnect timer and the tasks of
     * scheduleRunnable, so a long task delays all of them.
     */
    private final EventLoopGroup eventGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("broker-ws-client", true));

    /**
     * Volatile because isRetryEnabled reads it without the lock.
     */
    private volatile boolean retryEnabled;
    /**
     * Non-null from the start of a connect attempt until its close listener runs; connect,
     * sendMessage and disconnect decide by it.
     */
    private Channel channel;
    /**
     * The first cause given to closeConnection for the current channel; handleClosed prefers it to
     * the connect failure and then clears it.
     */
    private Throwable closeCause;
    /**
     * The last scheduled reconnect; it is not cleared after it runs, and cancelling a finished
     * task has no effect.
     */
    private ScheduledFuture<?> reconnect;

    public WsClient(BrokerConnectionConfig connectionConfig, ConsoleLogger consoleLogger,
                    ConnectionStatusListener statusListener, WsMessageListener messageListener) {
        this.connectionConfig = connectionConfig;
        this.consoleLogger = consoleLogger;
        this.statusListener = statusListener;
        this.messageListener = messageListener;
        // Built once, so every attempt reuses the same TLS settings; null for ws and http URLs.
        this.sslCtx = connectionConfig.isSecured() ? connectionConfig.getSslContext() : null;
    }

    public synchronized void connectAsync(boolean retry) {
        // Set before connect, so a failure of this very attempt already sees the chosen retry
        // setting.
        retryEnabled = retry;
        connect(ConnectionStatus.CONNECTING);
    }

    private synchronized void connect(ConnectionStatus status) {
        // An open or opening channel makes this a no-op, so repeated calls never start a second
        // connection; after shutdown no attempt starts.
        if (channel != null || eventGroup.isShuttingDown()) {
            return;
        }
        log.info("Connecting to {}", connectionConfig.getUrl());
        // Reported before the socket opens, so listeners see CONNECTING or RECONNECTING ahead of
        // the DISCONNECTED of a failed attempt.
        statusListener.onStatusChange(status, null);
        ChannelFuture connectFuture = new Bootstrap()
                .group(eventGroup)
                .channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // The pipeline runs TLS first when secured, then the HTTP codec, an
                        // aggregator that hands over the handshake response whole with at most
                        // 8192 bytes of body, the websocket protocol handler, and the frame
                        // handler.
                        ChannelPipeline p = ch.pipeline();
                        if (sslCtx != null) {
                            // TLS errors reach the frame handler wrapped in a DecoderException, which it
                            // only logs; the failed handshake is what closes the connection.
                            SslHandler sslHandler = sslCtx.newHandler(ch.alloc(), connectionConfig.getHostname(), connectionConfig.getPort());
                            // The handshake's failure becomes closeCause, so DISCONNECTED reports
                            // it rather than a cause-less close.
                            sslHandler.handshakeFuture().addListener(f -> {
                                if (!f.isSuccess()) {
                                    closeConnection(f.cause());
                                }
                            });
                            // Added first, so every byte the HTTP and websocket handlers see has
                            // passed TLS.
                            p.addLast(sslHandler);
                        }
                        // Close frames are left to WsClientFrameHandler, which tells this client of them.
                        p.addLast(
                                new HttpClientCodec(),
                                new HttpObjectAggregator(8192),
                                new WebSocketClientProtocolHandler(WebSocketClientProtocolConfig.newBuilder()
                                        .webSocketUri(connectionConfig.getUrl())
                                        .version(WebSocketVersion.V13)
                                        .customHeaders(buildAuthHeader())
                                        .handleCloseFrames(false)
                                        .build()),
                                new WsClientFrameHandler(WsClient.this));
                    }
                })
                .connect(connectionConfig.getHostname(), connectionConfig.getPort());
        // The channel exists as soon as connect returns, before the socket is open, so a second
        // call sees it and stops.
        channel = connectFuture.channel();
        // Runs once per channel, whether connecting failed or an open connection closed; the
        // connect future's cause is null unless connecting itself failed.
        channel.closeFuture().addListener(f -> handleClosed(connectFuture.cause()));
    }

    private HttpHeaders buildAuthHeader() {
        String token = connectionConfig.getAuthToken();
        // A null or empty token sends no Authorization header; a token abc gives the value Bearer
        // abc.
        return token == null || token.isEmpty() ? null : new DefaultHttpHeaders().add("Authorization", "Bearer " + token);
    }

    private synchronized void handleClosed(Throwable connectCause) {
        // A cause from closeConnection wins over the connect failure: a handshake timeout, for
        // example, is reported as its TimeoutException.
        Throwable cause = closeCause != null ? closeCause : connectCause;
        closeCause = null;
        // Cleared before the status goes out, so a listener can call connectAsync from the
        // callback and start a new attempt.
        channel = null;
        statusListener.onStatusChange(ConnectionStatus.DISCONNECTED, cause);
        if (retryEnabled && !eventGroup.isShuttingDown()) {
            consoleLogger.info("Reconnecting to broker at " + connectionConfig.getBrokerUrl() + " in " + RECONNECT_DELAY_SECONDS + " s");
            reconnect = eventGroup.schedule(() -> connect(ConnectionStatus.RECONNECTING), RECONNECT_DELAY_SECONDS, TimeUnit.SECONDS);
        }
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    /**
     * Stops a pending reconnect; an open connection stays open, and its later close starts no new
     * attempt.
     */
    public synchronized void disableRetry() {
        retryEnabled = false;
        if (reconnect != null) {
            reconnect.cancel(false);
        }
    }

    /**
     * Cancels a scheduled reconnect and connects at once, unless a connection is open or opening.
     * The attempt reports CONNECTING, as a caller asked for it: RECONNECTING would fail the
     * caller's pending connect future.
     */
    public synchronized void restartReconnectSchedule() {
        if (reconnect != null) {
            reconnect.cancel(false);
        }
        connect(ConnectionStatus.CONNECTING);
    }

    public void disconnect() {
        disconnect(null);
    }

    public synchronized void disconnect(Throwable cause) {
        // With no channel there is nothing to close, so DISCONNECTED is reported here at once;
        // otherwise the close listener reports it.
        if (channel != null) {
            closeConnection(cause);
        } else {
            statusListener.onStatusChange(ConnectionStatus.DISCONNECTED, cause);
        }
    }

    /**
     * Closes the current connection; DISCONNECTED is reported with this cause, unless an earlier
     * one was given.
     */
    public synchronized void closeConnection(Throwable cause) {
        if (channel != null) {
            // Only the first cause is kept: a close by the broker followed by a network error
            // still reports the broker's close.
            if (closeCause == null) {
                closeCause = cause;
            }
            channel.close();
        }
    }

    /**
     * @throws IllegalStateException when there is no connection
     */
    public synchronized ChannelFuture sendMessage(String message) {
        // Only a missing channel is checked; a write during an attempt or a pending close reaches
        // the channel, and its outcome shows in the returned future.
        if (channel == null) {
            throw new IllegalStateException("Not connected to the broker");
        }
        return channel.writeAndFlush(new TextWebSocketFrame(message));
    }

    public ScheduledFuture<?> scheduleRunnable(Runnable runnable, long delaySeconds) {
        return eventGroup.schedule(runnable, delaySeconds, TimeUnit.SECONDS);
    }

    public Future<?> shutdown() {
        return NettyUtil.shutdownGracefully(eventGroup);
    }

    public WsMessageListener getMessageListener() {
        return messageListener;
    }

    void handleWebsocketConnected() {
        log.info("Connected to {}", connectionConfig.getUrl());
        statusListener.onStatusChange(ConnectionStatus.CONNECTED, null);
    }

    void handleWebsocketDisconnected() {
        // The broker's close becomes an IOException, so DISCONNECTED carries a cause, unlike a
        // disconnect whose cause is null.
        closeConnection(new IOException("Connection closed by the broker"));
    }

    void handleWebsocketHandshakeTimeout() {
        closeConnection(new TimeoutException("Websocket handshake with the broker timed out"));
    }

    void handleWebsocketConnectionError(Throwable cause) {
        closeConnection(cause);
    }
}
