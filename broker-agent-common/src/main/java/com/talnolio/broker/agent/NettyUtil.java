package com.talnolio.broker.agent;

import io.netty.util.concurrent.EventExecutorGroup;
import io.netty.util.concurrent.Future;

import java.util.concurrent.TimeUnit;

public final class NettyUtil {

    private NettyUtil() {
    }

    /**
     * Shuts the group down without Netty's default quiet period of two seconds.
     */
    public static Future<?> shutdownGracefully(EventExecutorGroup group) {
        return group.shutdownGracefully(0, 5, TimeUnit.SECONDS);
    }
}
