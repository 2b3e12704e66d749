/*
 * Mutable description of one JVM: its id, name, fixed remoting and debugger settings, and a list
 * of remote modules. It produces immutable JVM snapshots tagged with a version. upgrade builds a
 * fresh snapshot at the old version and compares it with the previous one under JVM's equals, so
 * the version rises only when the snapshot differs.
 */
package com.talnolio.broker.agent.jvm;

import com.talnolio.broker.agent.AgentNameProvider;
import com.talnolio.broker.protocol.model.JVM;
import com.talnolio.broker.protocol.model.RemoteModule;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The JVM's state as the agent knows it. The broker gets immutable JVM snapshots of it, whose
 * version grows with each change.
 */
public class JvmState {

  /**
   * These fields are volatile so a value set on one thread is seen by a later read on another. id
   * stays null until setId is called.
   */
  private volatile UUID id;
  private volatile String name;
  private final Integer remotingPort;
  private final String debuggerHostname;
  private final Integer debuggerPort;
  /**
   * CopyOnWriteArrayList lets snapshots and the read-only view iterate while modules are added or
   * removed, without locking.
   */
  private final List<RemoteModule> remoteModules = new CopyOnWriteArrayList<>();

  JvmState(String name, Integer remotingPort, String debuggerHostname, Integer debuggerPort) {
    this.name = name;
    this.remotingPort = remotingPort;
    this.debuggerHostname = debuggerHostname;
    this.debuggerPort = debuggerPort;
  }

  /**
   * The int ports are boxed into the Integer fields, so a state built here never has null ports.
   */
  public static JvmState buildFromEnvironment(AgentNameProvider nameProvider, int remotingPort, String debuggerHostname, int debuggerPort) {
    return new JvmState(nameProvider.getName(), remotingPort, debuggerHostname, debuggerPort);
  }

  public UUID getId() {
    return id;
  }

  public void setId(UUID id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Integer getRemotingPort() {
    return remotingPort;
  }

  public String getDebuggerHostname() {
    return debuggerHostname;
  }

  public Integer getDebuggerPort() {
    return debuggerPort;
  }

  public List<RemoteModule> getRemoteModules() {
    return Collections.unmodifiableList(remoteModules);
  }

  public RemoteModule registerModule(String remoteId) {
    // Each registration gets a fresh random module id, so registering the same remote id twice
    // yields two entries.
    RemoteModule module = new RemoteModule(UUID.randomUUID(), remoteId);
    remoteModules.add(module);
    return module;
  }

  public void deregisterModule(UUID moduleId) {
    // Removes every module with this id. An unknown id changes nothing.
    remoteModules.removeIf(module -> module.getId().equals(moduleId));
  }

  public JVM toImmutable(long version) {
    return new JVM(id, name, remotingPort, debuggerHostname, debuggerPort, remoteModules, version);
  }

  /**
   * @return The last JVM when nothing changed since it was made, else a snapshot with the next version
   */
  public JVM upgrade(JVM last) {
    // Example: last has version 4. If nothing changed, the snapshot at version 4 equals last, and
    // last itself is returned.
    JVM current = toImmutable(last.getVersion());
    // If the name changed, the version-4 snapshot differs from last, so a new snapshot with
    // version 5 is built.
    return current.equals(last) ? last : toImmutable(last.getVersion() + 1);
  }
}
