/*
 * Dispatches inbound WebSocket frames and handshake events from a Netty client pipeline to a
 * WsClient. Text frames go to the client's message listener, while close frames, handshake
 * outcomes and pipeline exceptions become calls to the client's connected, disconnected, timeout
 * and error handlers. Binary and pong frames are only logged. The handler keeps no state beyond
 * the client reference, so each callback acts on the client directly.
 */
package com.talnolio.broker.agent.websocket;

import com.talnolio.broker.agent.ssl.BadPeerCertificate;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakeException;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.util.CharsetUtil;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WsClientFrameHandler extends SimpleChannelInboundHandler<WebSocketFrame> {
    private static final Logger log = LoggerFactory.getLogger(WsClientFrameHandler.class);

    private final WsClient client;

    public WsClientFrameHandler(WsClient client) {
        this.client = client;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
        // text() turns the content into a String before the superclass releases the frame on
        // return, so the listener never holds the pooled buffer.
        if (frame instanceof TextWebSocketFrame) {
            TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;
            client.getMessageListener().onMessage(textFrame.text());
        }
        else if (frame instanceof BinaryWebSocketFrame) {
            BinaryWebSocketFrame binaryFrame = (BinaryWebSocketFrame) frame;
            log.debug("WebSocket Client received binary frame: {}", binaryFrame.content().toString(CharsetUtil.UTF_8));
        }
        else if (frame instanceof PongWebSocketFrame) {
            log.debug("WebSocket Client received pong");
        }
        else if (frame instanceof CloseWebSocketFrame) {
            log.debug("WebSocket Client received closing");
            // The client is told of the disconnect before the channel is closed.
            client.handleWebsocketDisconnected();
            ctx.close();
        }
        else {
            log.error("WebSocket Client received unknown frame {}", frame);
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Events other than handshake-state events are passed on unchanged to the next handler.
        if (evt instanceof WebSocketClientProtocolHandler.ClientHandshakeStateEvent) {
            WebSocketClientProtocolHandler.ClientHandshakeStateEvent handshakeState = (WebSocketClientProtocolHandler.ClientHandshakeStateEvent) evt;
            if (handshakeState == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
                log.debug("WS {} |- handshake completed", ctx.channel().id());
                client.handleWebsocketConnected();
            }
            else if (handshakeState == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_ISSUED) {
                log.debug("WS {} |- handshake issued", ctx.channel().id());
            }
            else if (handshakeState == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_TIMEOUT) {
                log.error("WS {} |- handshake timed out", ctx.channel().id());
                // On timeout the channel is flushed and closed first, and only then is the client
                // notified.
                closeOnFlush(ctx.channel());
                client.handleWebsocketHandshakeTimeout();
            }
            else {
                log.trace("Skipping User event: {}", evt);
                // Any other handshake state is handed to the superclass, which forwards it down
                // the pipeline.
                super.userEventTriggered(ctx, evt);
            }
        }
        else {
            ctx.fireUserEventTriggered(evt);
        }
    }

    /**
     * Closes the specified channel after all queued write requests are flushed.
     */
    public static void closeOnFlush(Channel ch) {
        // A null or inactive channel is left alone; the empty write only serves to order the close
        // behind writes already queued.
        if (ch != null && ch.isActive()) {
            ch.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // A DecoderException wrapping an SSLException is logged and not reported, so the client
        // gets no connection-error callback for it.
        if (cause instanceof DecoderException && cause.getCause() instanceof SSLException) {
            log.info("Duplicate SSLException exception from Decoder, logging only: {}", cause.getMessage());
        }
        else if (cause instanceof WebSocketClientHandshakeException
                || cause instanceof SSLException
                || (cause != null && cause.getCause() instanceof SSLException)) {
            // A BadPeerCertificate cause is unwrapped so the client receives the certificate error
            // itself rather than its wrapper.
            if (cause.getCause() instanceof SSLException && cause.getCause() instanceof BadPeerCertificate) {
                cause = cause.getCause();
            }
            reportError(cause);
        }
        else {
            // Unrecognised exceptions are forwarded to the next handler and are also reported to
            // the client as connection errors.
            super.exceptionCaught(ctx, cause);
            reportError(cause);
        }
    }

    private void reportError(Throwable cause) {
        client.handleWebsocketConnectionError(cause);
    }
}
