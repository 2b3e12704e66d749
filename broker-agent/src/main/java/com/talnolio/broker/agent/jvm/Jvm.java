/*
 * Tracks one JVM's state for the broker, decides when to send a sync message, and mirrors the
 * state to a JSON file. The constructor records state.toImmutable(0L) as the baseline.
 * syncStateChange asks the state to upgrade that baseline and sends a SyncJvmRequest only when the
 * result differs or nothing has been sent yet. setId and each sync call rewrite the state file,
 * skipping the write when the JSON matches the last one written. Module and name changes go
 * straight to the shared JvmState and reach the broker on the next sync.
 */
package com.talnolio.broker.agent.jvm;

import com.google.gson.Gson;
import com.talnolio.broker.agent.BrokerConnection;
import com.talnolio.broker.protocol.message.SyncJvmRequest;
import com.talnolio.broker.protocol.model.JVM;
import com.talnolio.broker.protocol.model.RemoteModule;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Jvm {

  private static final Logger log = LoggerFactory.getLogger(Jvm.class);

  protected static final Gson GSON = new Gson();

  private final BrokerConnection connection;

  private UUID agentId;

  private final JvmState state;
  /**
   * Set after the first send, so the first sync goes out even when upgrade returns a message equal
   * to the baseline.
   */
  private volatile boolean firstSent;

  private JVM lastSentJvmMsg;
  private final Path stateFile;

  /**
   * Holds the last JSON written. It is set only after a successful write, so a failed write is
   * tried again on the next call.
   */
  private String lastKnownStateFileContent = null;

  public Jvm(BrokerConnection connection, JvmState state, Path stateFile) {
    this.connection = connection;
    this.state = state;
    this.stateFile = stateFile;
    this.lastSentJvmMsg = state.toImmutable(0L);
    updateStateFile();
  }

  void setAgentId(UUID agentId) {
    this.agentId = agentId;
  }

  public JVM getJVM() {
    return this.lastSentJvmMsg;
  }

  synchronized void updateStateFile() {
    log.trace("updateStateFile {}", stateFile);

    if (stateFile == null) {
      return;
    }
    // agentId is still null in the constructor call and until setAgentId runs.
    String json = GSON.toJson(new BrokerAgentStateFileContent(agentId, state));
    if (json.equals(lastKnownStateFileContent)) {
      return;
    }

    try (BufferedWriter writer = Files.newBufferedWriter(stateFile)) {
      log.debug("writing json");
      log.info(json);
      writer.write(json);
      lastKnownStateFileContent = json;
    } catch (IOException e) {
      log.error("Error writing state file", e);
    }
  }

  void setId(UUID uuid) {
    state.setId(uuid);
    updateStateFile();
  }

  /**
   * Sync the JVM state
   *
   * @return true if its upgraded and requested to sync
   */
  synchronized boolean syncStateChange() {

    boolean isMessageSent = false;

    // Before connection and JVM registration nothing is sent, but the state file is still
    // refreshed below.
    if (connection.isConnected() && state.getId() != null) {
      JVM previous = lastSentJvmMsg;
      JVM current = state.upgrade(lastSentJvmMsg);

      if (!current.equals(previous) || !firstSent) {
        connection.sendMessage(new SyncJvmRequest(current));
        this.lastSentJvmMsg = current;
        isMessageSent = true;

        firstSent = true;
      }
    }

    updateStateFile();
    return isMessageSent;
  }

  public UUID getJvmId() {
    return state.getId();
  }

  Integer getRemotingPort() {
    return state.getRemotingPort();
  }

  String getDebuggerHostname() {
    return state.getDebuggerHostname();
  }

  Integer getDebuggerPort() {
    return state.getDebuggerPort();
  }

  RemoteModule registerModule(String rebelRemoteId) {
    return state.registerModule(rebelRemoteId);
  }

  void deregisterModule(String rebelRemoteId) {
    // Removes only the first module whose remote id matches. With no match, nothing changes and a
    // warning is logged.
    Optional<RemoteModule> first = state.getRemoteModules().stream()
        .filter(remoteModule -> rebelRemoteId.equals(remoteModule.getRemoteId())).findFirst();

    if (first.isPresent()) {
      state.deregisterModule(first.get().getId());
    } else {
      log.warn("Module with id {} not found", rebelRemoteId);
    }
  }

  void updateJvmName(String name) {
    state.setName(name);
  }

}
