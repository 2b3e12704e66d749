/*
 * Holds the shared state of one relay: the source channel, the destination channel attached later,
 * the source event loop, and a promise that completes when the destination is ready. The source
 * handler creates it on registration, the destination handler sets the destination channel and
 * completes or fails the promise, and either side calls close to shut down whichever channels are
 * still active.
 */
package com.talnolio.broker.agent.websocketbridege;

import com.talnolio.broker.agent.BrokerConnectionConfig;

import io.netty.channel.Channel;
import io.netty.channel.EventLoop;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.Promise;

public class RelayConnection {
    /**
     * The source handler reads the connection config from this attribute on the source channel
     * when initialisation completes.
     */
    public static final AttributeKey<BrokerConnectionConfig> WS_URI = AttributeKey.newInstance("ws-uri");

    private final Channel src;
    private final EventLoop eventLoop;
    private final Promise<Boolean> dstReadyPromise;
    private BrokerConnectionConfig connectionConfig;
    /**
     * Stays null until the destination handler's channelRegistered sets it.
     */
    private Channel dst;

    public RelayConnection(Channel src, EventLoop eventLoop, Promise<Boolean> dstReadyPromise) {
        this.src = src;
        this.eventLoop = eventLoop;
        this.dstReadyPromise = dstReadyPromise;
    }

    public Channel srcChannel() {
        return src;
    }

    public Channel dstChannel() {
        return dst;
    }

    public BrokerConnectionConfig getConnectionConfig() {
        return connectionConfig;
    }

    public EventLoop eventLoop() {
        return eventLoop;
    }

    public Promise<Boolean> dstChannelReadyPromise() {
        return dstReadyPromise;
    }

    /**
     * Either channel may still be null or already closed, so each one is checked before closing.
     */
    void close() {
        if (src != null && src.isActive()) {
            src.close();
        }
        if (dst != null && dst.isActive()) {
            dst.close();
        }
    }

    public void destinationChannelFailed(Throwable cause) {
        // Netty's setFailure throws IllegalStateException if the promise is already done, so
        // callers check isDone first where a race is possible.
        dstReadyPromise.setFailure(cause);
    }

    /**
     * Success runs the source handler's queued listeners, which write the buffered chunks. The
     * explicit read() calls start reading on both channels, and the handlers request the next
     * reads after each successful write.
     */
    public void destinationChannelReady() {
        dstReadyPromise.setSuccess(Boolean.TRUE);
        dstChannel().read();
        srcChannel().read();
    }

    public Promise<Boolean> getDstReadyPromise() {
        return dstReadyPromise;
    }

    public void setDst(Channel channel) {
        this.dst = channel;
    }

    public void setConnectionConfig(BrokerConnectionConfig connectionConfig) {
        this.connectionConfig = connectionConfig;
    }
}
