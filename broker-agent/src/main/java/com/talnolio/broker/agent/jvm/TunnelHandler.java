package com.talnolio.broker.agent.jvm;

import com.talnolio.broker.agent.BrokerConnectionConfig;
import com.talnolio.broker.agent.log.ConsoleLogger;
import com.talnolio.broker.agent.util.BrokerSidecar;
import com.talnolio.broker.agent.websocketbridege.WsToTcpProxy;
import com.talnolio.broker.protocol.message.CreateTunnelRequest;

import java.io.IOException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TunnelHandler {
  private static Logger log = LoggerFactory.getLogger(TunnelHandler.class);

  private final BrokerConnectionConfig connectionConfig;
  private final Jvm jvm;

  public TunnelHandler(BrokerConnectionConfig connectionConfig, Jvm jvm) {
    this.connectionConfig = connectionConfig;
    this.jvm = jvm;
  }

  /**
   * consoleLogger is used only for debugger tunnels.
   */
  void createTunnel(CreateTunnelRequest message, ConsoleLogger consoleLogger) {
    try {
      log.info("message.getPath() {}", message.getPath());
      if (message.getPath().endsWith("/sync/reverse")) {
        String hostname = "127.0.0.1";

        Integer port = jvm.getRemotingPort();

        // Copies the agent's connection settings, changing only the path to the one the broker
        // supplied.
        BrokerConnectionConfig tunnelConnectionConfig = connectionConfig.cloneWithNewPath(message.getPath());
        log.info("Creating tunnel: {} -> {}:{}", tunnelConnectionConfig.getWsUrl(), hostname, port);

        new WsToTcpProxy(tunnelConnectionConfig, hostname, port).connect();
      } else {
        String hostname = jvm.getDebuggerHostname();
        Integer port = jvm.getDebuggerPort();

        BrokerConnectionConfig tunnelConnectionConfig = connectionConfig.cloneWithNewPath(message.getPath());
        log.info("Creating debugger tunnel: {} -> {}:{}", tunnelConnectionConfig.getUrl(), hostname, port);

        BrokerSidecar.Config config = new BrokerSidecar.Config();
        config.websocketUrl = tunnelConnectionConfig.getWsUrl().toString();
        // The tunnel reuses the agent's auth token and SSL verification settings, so it
        // authenticates like the main connection.
        config.authToken = connectionConfig.getAuthToken();
        config.certificateVerify = connectionConfig.isVerifySsl();
        // Only a single pinned fingerprint is supported. With none configured, an empty list is
        // passed.
        config.certificateFingerprint = connectionConfig.getFingerprint() != null ? Collections.singletonList(connectionConfig.getFingerprint()) : Collections.emptyList();
        // For example, host "localhost" and port 5005 give "localhost:5005".
        config.tcpAddress = hostname + ":" + port;

        BrokerSidecar.executeTunnel(config, consoleLogger);
      }
    } catch (InterruptedException | IOException e) {
      throw new RuntimeException(e);
    }
  }
}
