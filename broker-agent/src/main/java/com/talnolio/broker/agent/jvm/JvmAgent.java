/*
 * Connects this process to the broker as a JVM agent, registers the JVM, and keeps its state
 * synced. The constructor builds the JvmState from the builder, wraps it in Jvm and TunnelHandler,
 * and schedules syncStateChange every second, starting after half a second, on the base agent's
 * executor. It also adds console warnings for an unlicensed broker and for an untrusted
 * certificate. When the base agent connects, onAgentConnected sends RegisterJvmRequest, and the
 * returned id enables syncing. Incoming CREATE_TUNNEL_REQUEST messages go to TunnelHandler, and
 * any other type is logged as an error.
 */
package com.talnolio.broker.agent.jvm;

import com.talnolio.broker.agent.AgentNameProvider;
import com.talnolio.broker.agent.BaseAgent;
import com.talnolio.broker.agent.BrokerConnectionConfig;
import com.talnolio.broker.agent.ConnectionStatus;
import com.talnolio.broker.agent.ConnectionStatusListener;
import com.talnolio.broker.agent.log.ConsoleLogger;
import com.talnolio.broker.agent.log.NopConsoleLogger;
import com.talnolio.broker.agent.ssl.BadPeerCertificate;
import com.talnolio.broker.agent.util.BuildInfoReader;
import com.talnolio.broker.agent.util.JvmInfo;
import com.talnolio.broker.agent.util.SslUtil;
import com.talnolio.broker.protocol.AgentType;
import com.talnolio.broker.protocol.MessageType;
import com.talnolio.broker.protocol.message.CreateTunnelRequest;
import com.talnolio.broker.protocol.message.Message;
import com.talnolio.broker.protocol.message.RegisterAgentRequest;
import com.talnolio.broker.protocol.message.RegisterAgentResponse;
import com.talnolio.broker.protocol.message.RegisterJvmRequest;
import com.talnolio.broker.protocol.message.RegisterJvmResponse;
import com.talnolio.broker.protocol.model.BrokerInfo;
import com.talnolio.broker.protocol.model.JVM;
import com.talnolio.broker.protocol.model.RemoteModule;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JvmAgent extends BaseAgent {
  private static Logger log = LoggerFactory.getLogger(JvmAgent.class);

  protected final BrokerConnectionConfig connectionConfig;
  protected final Jvm jvm;
  protected TunnelHandler tunnelHandler;

  public JvmAgent(Builder builder) throws SSLException {
    super(builder.connectionConfig, builder.logger, builder.product, builder.productVersion);
    this.connectionConfig = builder.connectionConfig;
    this.jvm = new Jvm(brokerConnection, buildJvmState(builder), builder.stateFile);
    this.tunnelHandler = new TunnelHandler(connectionConfig, jvm);

    // The periodic sync picks up module and name changes. Ticks before connection and JVM
    // registration send nothing, so scheduling this early is harmless.
    this.brokerAgent.getScheduledExecutorService().scheduleAtFixedRate(jvm::syncStateChange, 500, 1000, TimeUnit.MILLISECONDS);

    registerMessageHandler(RegisterAgentResponse.class, response -> {
      echoBrokerLicenseExpiration((RegisterAgentResponse) response);
    });

    registerBrokerConnectionListener(buildSslCertificateEchoLogger());
  }

  /**
   * Prints nothing when the broker reports itself licensed. Otherwise the broker's own status text
   * is framed by warning lines.
   */
  public void echoBrokerLicenseExpiration(RegisterAgentResponse response) {
    BrokerInfo responseBrokerInfo = response.getBrokerInfo();
    if (!responseBrokerInfo.isLicensed()) {
      consoleLogger.warn("!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      consoleLogger.warn("JRebel Broker: " + responseBrokerInfo.getLicenseStatusMessage());
      consoleLogger.warn("!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }
  }

  public UUID getJvmId() {
    return jvm.getJvmId();
  }

  public JVM getJVM() {
    return jvm.getJVM();
  }

  public void updateJvmName(String newName) {
    jvm.updateJvmName(newName);
  }

  public RemoteModule registerModule(String rebelRemoteId) {
    return jvm.registerModule(rebelRemoteId);
  }

  /**
   * Returns true only when a sync message was actually sent, not when the state was unchanged or
   * the agent is not registered.
   */
  public boolean sync() {
    return jvm.syncStateChange();
  }

  public void deregisterModule(String rebelRemoteId) {
    jvm.deregisterModule(rebelRemoteId);
  }

  @Override
  protected RegisterAgentRequest buildRegisterAgentRequest() {
    // Identifies this process to the broker by host name, process id, JVM name, agent build
    // version and info, OS user, and the product set on the builder.
    return new RegisterAgentRequest(AgentType.JVM, JvmInfo.getHostname(), JvmInfo.getProcessId(),
        JvmInfo.getJvmName(), readVersion(), readBuildInfo(), readUser(), product, productVersion);
  }

  @Override
  public void onAgentConnected() {
    log.info("Registered as agent with id: {}", getAgentId());
    jvm.setAgentId(getAgentId());

    // Order matters. The agent id is stored first so the state file carries it. The JVM id is set
    // before the sync, because syncStateChange sends nothing without one. The sync runs
    // immediately rather than waiting for the next scheduled tick. A failed registration leaves
    // the JVM id unset and is reported.
    this.brokerConnection.sendRequest(new RegisterJvmRequest()).handle((response, throwable) -> {
      if (throwable != null) {
        log.error("JVM registration failed", throwable);
        consoleLogger.error("JVM registration with the broker failed: " + throwable.getMessage(), throwable);
        return null;
      }
      // The cast assumes the broker answers a RegisterJvmRequest with a RegisterJvmResponse.
      UUID uuid = ((RegisterJvmResponse) response).getId();
      jvm.setId(uuid);
      log.info("Registered as JVM with id: {}", uuid);
      jvm.syncStateChange();
      return response;
    });

  }

  @Override
  public void onSyncBrokerInfoMessage(Message message) {
    MessageType messageType = message._type();
    // Only tunnel requests are handled. A new broker message type needs its own case here, or it
    // falls into the error log.
    switch (messageType) {
      case CREATE_TUNNEL_REQUEST: {
        log.info("Received tunnel request!: {}", message);
        tunnelHandler.createTunnel((CreateTunnelRequest) message, consoleLogger);
        break;
      }
      default: {
        log.error("Unknown message type: {}", messageType);
      }
    }
  }

  /**
   * Ports and debugger host come from the builder, and the rest comes from the environment inside
   * JvmState.
   */
  private static JvmState buildJvmState(Builder builder) {
    return JvmState.buildFromEnvironment(builder.nameProvider, builder.remotingPort, builder.debuggerHostname, builder.debuggerPort);
  }

  private String readVersion() {
    return BuildInfoReader.getBuildVersion();
  }

  private String readBuildInfo() {
    return BuildInfoReader.getBuildInfo();
  }

  private String readUser() {
    // Falls back to "Unknown" when the user.name property is absent.
    return System.getProperty("user.name", "Unknown");
  }

  /**
   * The shown flag prints the certificate warning once per run of failed connections rather than
   * on every reconnect attempt.
   */
  private ConnectionStatusListener buildSslCertificateEchoLogger() {
    return new ConnectionStatusListener() {
      boolean shown = false;

      @Override
      public void onStatusChange(ConnectionStatus status, Throwable cause) {
        if (status == ConnectionStatus.DISCONNECTED && cause != null && !shown) {
          // The bad certificate may be the cause itself or wrapped one level deep, and both are
          // unwrapped. Deeper nesting is not detected.
          if (cause instanceof BadPeerCertificate || cause.getCause() instanceof BadPeerCertificate) {
            BadPeerCertificate badPeerCertificate = cause instanceof BadPeerCertificate ?
                (BadPeerCertificate) cause :
                (BadPeerCertificate) cause.getCause();

            consoleLogger.warn("!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            consoleLogger.warn("Untrusted certificate:");
            consoleLogger.warn("Subject: " + SslUtil.getSubject(badPeerCertificate.getCert()));
            consoleLogger.warn("Issuer: " + SslUtil.getIssuer(badPeerCertificate.getCert()));
            consoleLogger.warn("Fingerprint: " + SslUtil.getFingerprint(badPeerCertificate.getCert()));

            consoleLogger.warn(" Use JVM option -Drebel.broker.cert.fingerprint=" + SslUtil.getFingerprint(badPeerCertificate.getCert()) +
                " to whitelist peer certificate or ");
            consoleLogger.warn(" -Drebel.broker.cert.verify=false disable certificate checks entirely (Only for testing!).");
            consoleLogger.warn("!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

            shown = true;
          }
        }

        // Clears the flag on a successful connection or a disconnect without an error, so a later
        // certificate failure is reported again.
        if ((status == ConnectionStatus.DISCONNECTED && cause == null) || status == ConnectionStatus.CONNECTED) {
          shown = false;
        }
      }
    };
  }

  /**
   * Ports are ints and default to 0 when not set. The logger defaults to a no-op console logger.
   * connectionConfig, product and productVersion can only be set through the with-methods.
   */
  public final static class Builder {
    public int remotingPort;
    public ConsoleLogger logger = NopConsoleLogger.INSTANCE;
    public String debuggerHostname;
    public int debuggerPort;
    public AgentNameProvider nameProvider;
    public Path stateFile;
    private BrokerConnectionConfig connectionConfig;
    private String product;
    private String productVersion;

    public static Builder builder() {
      return new Builder();
    }

    public Builder withRemotingPort(int remotingPort) {
      this.remotingPort = remotingPort;
      return this;
    }

    public Builder withLogger(ConsoleLogger logger) {
      this.logger = logger;
      return this;
    }

    public Builder withDebuggerHostname(String debuggerHostname) {
      this.debuggerHostname = debuggerHostname;
      return this;
    }

    public Builder withDebuggerPort(int debuggerPort) {
      this.debuggerPort = debuggerPort;
      return this;
    }

    public Builder withNameProvider(AgentNameProvider nameProvider) {
      this.nameProvider = nameProvider;
      return this;
    }

    public Builder withStateFile(Path stateFile) {
      this.stateFile = stateFile;
      return this;
    }

    public Builder withConnectionConfig(BrokerConnectionConfig connectionConfig) {
      this.connectionConfig = connectionConfig;
      return this;
    }

    public Builder withProduct(String product) {
      this.product = product;
      return this;
    }

    public Builder withProductVersion(String productVersion) {
      this.productVersion = productVersion;
      return this;
    }

    /**
     * Each call builds a new agent with its own scheduled sync task. The SSLException declared by
     * the JvmAgent constructor passes through.
     */
    public JvmAgent build() throws SSLException {
      return new JvmAgent(this);
    }
  }


}
