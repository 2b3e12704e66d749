/*
 * Netty inbound handler that answers any HTTP request it reads with an empty 404 in the request's
 * own protocol version, then closes the channel once that response has been written.
 */
package com.talnolio.broker.agent.ide.proxy;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;

/**
 * Answers a request whose URI maps to no broker target with 404 Not Found, then closes the connection.
 */
public class NotFoundHandler extends SimpleChannelInboundHandler<HttpRequest> {

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, HttpRequest request) {
        FullHttpResponse response = new DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.NOT_FOUND);
        // A Content-Length of zero tells the client the body is empty, so it does not wait for
        // body bytes.
        HttpUtil.setContentLength(response, 0);
        // The CLOSE listener runs only after the write and flush finish, so the 404 goes out
        // before the channel is closed.
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }
}
