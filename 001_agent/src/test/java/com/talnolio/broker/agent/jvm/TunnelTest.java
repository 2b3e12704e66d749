package com.talnolio.broker.agent.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.broker.agent.BrokerTestBase;
import com.talnolio.broker.agent.ide.proxy.TcpProxy;
import com.talnolio.broker.agent.websocketbridege.WsToTcpProxy;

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
    String[] args = {"ws://127.0.0.1:" + port + "/tunnel/key/reverse", "127.0.0.1", String.valueOf(echoServer("tcp:"))};
    Thread commandLine = new Thread(() -> {
      try {
        WsToTcpProxy.main(args);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    commandLine.start();
    // The tunnel can't close before the IDE end joins, so main must still be waiting.
    commandLine.join(1000);
    assertTrue(commandLine.isAlive());

    assertEquals("tcp:ping", ideSideRoundTrip("/tunnel/key", "ping"));
    commandLine.join(10000);
    assertFalse(commandLine.isAlive());
  }
}
