/*
 * Tests HttpProxy end to end. The setup is an HTTP server on a JVM's remoting port, a JvmAgent
 * registered with the stub, and a proxy whose mapping sends URIs under that JVM's id to the JVM's
 * sync path on the stub. Requests through the proxy must reach the remoting server with their URI
 * unchanged, and concurrent requests must each get their own answer. A URI the mapping rejects
 * with null must get 404.
 */
package com.talnolio.broker.agent.ide.proxy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.broker.agent.BrokerTestBase;
import com.talnolio.broker.agent.jvm.JvmAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class HttpProxyTest extends BrokerTestBase {

    /**
     * Set by proxyToRemotingServer, so tests must call that before building request URIs from it.
     */
    private String prefix;

    private HttpURLConnection get(HttpProxy proxy, String uri) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + proxy.getPort() + uri).openConnection();
        // The read timeout makes a lost answer fail the test instead of blocking.
        connection.setReadTimeout(10000);
        return connection;
    }

    private static String body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Reads to end of stream, so the whole body is compared and not just the first chunk.
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
            return new String(body.toByteArray(), UTF_8);
        }
    }

    /**
     * An HTTP server on the JVM's remoting port that answers with the URI it got, and a proxy
     * that maps URIs under the JVM's id to it.
     */
    private HttpProxy proxyToRemotingServer() throws Exception {
        HttpServer remoting = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The server answers with the URI it received, so a test can check that the proxy
        // forwarded the path unchanged.
        remoting.createContext("/", exchange -> {
            byte[] body = ("remoting got " + exchange.getRequestURI()).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        remoting.start();
        // Registered before the agent and proxy, so the server is stopped, with no delay, only
        // after both of them are closed.
        closeAfter(() -> remoting.stop(0));
        JvmAgent agent = startJvmAgent(config("/agent"), remoting.getAddress().getPort(), 0, null);
        awaitRegistered(agent);
        // For a JVM id X the prefix is "/X/", so "/X/page" is mapped and any other path is not.
        prefix = "/" + agent.getJvmId() + "/";
        // Mapped URIs go to the stub's /jvm/<id>/sync path, and a null result marks a URI as
        // unmapped. Port 0 lets the proxy pick a port, which getPort reports.
        HttpProxy proxy = closeAfter(new HttpProxy(console, 0, uri -> uri.startsWith(prefix) ? config("/jvm/" + agent.getJvmId() + "/sync") : null));
        proxy.start();
        return proxy;
    }

    @Test
    void getThroughTheProxyIsAnsweredByTheRemotingServer() throws Exception {
        HttpProxy proxy = proxyToRemotingServer();
        HttpURLConnection connection = get(proxy, prefix + "page");
        assertEquals(200, connection.getResponseCode());
        assertEquals("remoting got " + prefix + "page", body(connection));
    }

    @Test
    void getsSentAtOnceEachGetTheirOwnAnswer() throws Exception {
        HttpProxy proxy = proxyToRemotingServer();
        // Six threads, so all six GETs can be in flight at once. shutdownNow interrupts any client
        // still running after the test.
        ExecutorService clients = Executors.newFixedThreadPool(6);
        closeAfter(clients::shutdownNow);
        List<Future<String>> answers = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            String uri = prefix + "f" + i;
            answers.add(clients.submit(() -> body(get(proxy, uri))));
        }
        for (int i = 0; i < 6; i++) {
            // Each answer must name its own URI; for example, the request for f3 must get
            // "remoting got " + prefix + "f3". This shows that replies are not crossed between
            // concurrent connections.
            assertEquals("remoting got " + prefix + "f" + i, answers.get(i).get(30, TimeUnit.SECONDS));
        }
    }

    @Test
    void unmappedUriGetsNotFound() throws Exception {
        // A mapping that returns null for every URI, so this test needs no agent or remoting
        // server.
        HttpProxy proxy = closeAfter(new HttpProxy(console, 0, uri -> null));
        proxy.start();
        // The proxy must answer an unmapped URI with status 404 rather than forwarding or dropping
        // the request.
        assertEquals(404, get(proxy, "/elsewhere").getResponseCode());
    }
}
