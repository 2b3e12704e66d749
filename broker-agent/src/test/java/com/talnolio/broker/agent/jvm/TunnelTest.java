/*
 * Checks the tunnels from an IDE-side TcpProxy to a registered JvmAgent, the command-line
 * WsToTcpProxy, the ending of event-loop threads, and buffer release in two Netty handlers. The
 * end-to-end tests open a TcpProxy on port 0 aimed at a broker path, read the bound port with
 * getPort, and send text through it with roundTrip. They expect the text back with the prefix of
 * the echo server that answered, which shows which port the tunnel reached. The last two tests
 * drive single handlers in an EmbeddedChannel and check reference counts instead.
 */
package com.talnolio.broker.agent.jvm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.broker.agent.BrokerConnectionConfig;
import com.talnolio.broker.agent.BrokerTestBase;
import com.talnolio.broker.agent.ide.proxy.TcpProxy;
import com.talnolio.broker.agent.websocketbridege.RelayConnectionSourceHandler;
import com.talnolio.broker.agent.websocketbridege.UserEvent;
import com.talnolio.broker.agent.websocketbridege.WsClientConnection;
import com.talnolio.broker.agent.websocketbridege.WsToTcpProxy;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Tunnels that the broker asks for, reached from the IDE side through TcpProxy.
 */
class TunnelTest extends BrokerTestBase {

  private String ideSideRoundTrip(String path, String text) throws Exception {
    TcpProxy proxy = closeAfter(new TcpProxy(0, config(path)));
    proxy.start();
    return roundTrip(proxy.getPort(), text);
  }

  private JvmAgent registeredAgent() throws Exception {
    // The two echo servers answer with different prefixes and are passed as the remoting and
    // debugger ports, so each reply shows which port a tunnel reached.
    JvmAgent agent = startJvmAgent(config("/agent"), echoServer("remoting:"), echoServer("debugger:"), null);
    awaitRegistered(agent);
    return agent;
  }

  @Test
  void reverseSyncTunnelRelaysToTheRemotingPort() throws Exception {
    JvmAgent agent = registeredAgent();
    assertEquals("remoting:ping", ideSideRoundTrip("/jvm/" + agent.getJvmId() + "/sync", "ping"));
    // The tunnel closes with the IDE end, and its event loops end with it.
    await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("rebel-broker-tcp-proxy-event-group")));
  }

  @Test
  void debuggerTunnelRelaysToTheDebuggerPort() throws Exception {
    JvmAgent agent = registeredAgent();
    assertEquals("debugger:ping", ideSideRoundTrip("/jvm/" + agent.getJvmId() + "/debug", "ping"));
  }

  @Test
  void wsToTcpProxyCommandLineRelaysUntilTheWebsocketCloses() throws Exception {
    // The first argument is the reverse end of the tunnel "key", and the other two name the TCP
    // target, an echo server that answers with the tcp: prefix.
    String[] args = {"ws://127.0.0.1:" + port + "/tunnel/key/reverse", "127.0.0.1", String.valueOf(echoServer("tcp:"))};
    Thread commandLine = new Thread(() -> {
      try {
        WsToTcpProxy.main(args);
      } catch (Exception e) {
        // A Runnable cannot throw checked exceptions, so they are rethrown unchecked.
        throw new IllegalStateException(e);
      }
    });
    commandLine.start();
    // The tunnel can't close before the IDE end joins, so main must still be waiting.
    commandLine.join(1000);
    assertTrue(commandLine.isAlive());

    // Joining the IDE end at /tunnel/key completes the tunnel, and once the round trip is over,
    // main must return within the ten-second join.
    assertEquals("tcp:ping", ideSideRoundTrip("/tunnel/key", "ping"));
    commandLine.join(10000);
    assertFalse(commandLine.isAlive());
  }

  @Test
  void closedTcpProxyEndsItsEventLoops() throws Exception {
    // Threads that are alive before the proxy starts are recorded, so that only threads created
    // afterwards are checked at the end.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    TcpProxy proxy = new TcpProxy(0, BrokerConnectionConfig.from(URI.create("ws://127.0.0.1:" + freePort() + "/tunnel/none")));
    proxy.start();
    // No broker answers there, so the proxy closes the connection.
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), proxy.getPort())) {
      // -1 is end of stream, so this read blocks until the proxy closes the accepted socket.
      assertEquals(-1, socket.getInputStream().read());
    }
    proxy.close();
    // Netty names the threads of a default NioEventLoopGroup with the nioEventLoopGroup prefix, so
    // this waits until none created since the snapshot are left.
    await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> !before.contains(thread) && thread.getName().startsWith("nioEventLoopGroup")));
  }

  @Test
  void chunkWaitingForADestinationThatFailsIsReleased() {
    ChannelPromise[] destination = new ChannelPromise[1];
    // The factory only records a promise for the destination channel, so the test decides when the
    // destination connect finishes and how.
    EmbeddedChannel source = new EmbeddedChannel(new RelayConnectionSourceHandler(relay -> destination[0] = relay.srcChannel().newPromise()));
    source.pipeline().fireUserEventTriggered(UserEvent.CHANNEL_INIT_COMPLETE);
    ByteBuf chunk = Unpooled.copiedBuffer("early", UTF_8);
    source.writeInbound(chunk);
    destination[0].setFailure(new ConnectException("refused"));
    // copiedBuffer starts at one reference and writeInbound hands it to the handler, so a count of
    // 0 shows the handler released the chunk when the destination failed.
    assertEquals(0, chunk.refCnt());
  }

  @Test
  void textFrameWriterHandsItsBufferToTheFrame() {
    EmbeddedChannel channel = new EmbeddedChannel(new WsClientConnection.ByteBufToTextWebSocketOutboundHandler());
    ByteBuf text = Unpooled.copiedBuffer("text", UTF_8);
    channel.writeOutbound(text);
    // Releasing the frame brings the original buffer to 0, so the frame holds that same buffer and
    // the handler keeps no extra reference.
    channel.<TextWebSocketFrame>readOutbound().release();
    assertEquals(0, text.refCnt());
  }
}
