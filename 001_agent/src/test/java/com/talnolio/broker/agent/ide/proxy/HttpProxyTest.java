package com.talnolio.broker.agent.ide.proxy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.broker.agent.BrokerTestBase;
import com.talnolio.broker.agent.jvm.JvmAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.jupiter.api.Test;

class HttpProxyTest extends BrokerTestBase {

    private HttpURLConnection get(HttpProxy proxy, String uri) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + proxy.getPort() + uri).openConnection();
    }

    @Test
    void getThroughTheProxyIsAnsweredByTheRemotingServer() throws Exception {
        HttpServer remoting = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        remoting.createContext("/", exchange -> {
            byte[] body = ("remoting got " + exchange.getRequestURI()).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        remoting.start();
        closeAfter(() -> remoting.stop(0));
        JvmAgent agent = startJvmAgent(config("/agent"), remoting.getAddress().getPort(), 0, null);
        awaitRegistered(agent);
        String prefix = "/" + agent.getJvmId() + "/";
        HttpProxy proxy = closeAfter(new HttpProxy(console, 0, uri -> uri.startsWith(prefix) ? config("/jvm/" + agent.getJvmId() + "/sync") : null));
        proxy.start();

        HttpURLConnection connection = get(proxy, prefix + "page");
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
            assertEquals("remoting got " + prefix + "page", new String(body.toByteArray(), UTF_8));
        }
    }

    @Test
    void unmappedUriGetsNotFound() throws Exception {
        HttpProxy proxy = closeAfter(new HttpProxy(console, 0, uri -> null));
        proxy.start();
        assertEquals(404, get(proxy, "/elsewhere").getResponseCode());
    }
}
