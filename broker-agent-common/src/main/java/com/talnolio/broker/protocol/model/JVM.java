/*
 * Describes one registered JVM for a SyncJvmRequest: its ports, debugger address, modules and a
 * version number. The module list is copied on construction, so later changes to the caller's list
 * leave the snapshot as it was, and equality compares every field, the version included.
 */
package com.talnolio.broker.protocol.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * An immutable snapshot of a JVM's state, as sent to the broker. The version grows with each
 * change of the state.
 */
public final class JVM {

    private final UUID id;
    private final String name;
    /**
     * Integer rather than int, so an absent port can be null.
     */
    private final Integer remotingPort;
    private final String debuggerHostname;
    private final Integer debuggerPort;
    private final List<RemoteModule> remoteModules;
    private final long version;

    public JVM(UUID id, String name, Integer remotingPort, String debuggerHostname, Integer debuggerPort,
               List<RemoteModule> remoteModules, long version) {
        this.id = id;
        this.name = name;
        this.remotingPort = remotingPort;
        this.debuggerHostname = debuggerHostname;
        this.debuggerPort = debuggerPort;
        // A null list throws NullPointerException here.
        this.remoteModules = new ArrayList<>(remoteModules);
        this.version = version;
    }

    public UUID getId() {
        return id;
    }

    public long getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof JVM)) {
            return false;
        }
        JVM other = (JVM) o;
        // Two snapshots with the same state but different versions are unequal.
        return version == other.version && Objects.equals(id, other.id) && Objects.equals(name, other.name)
                && Objects.equals(remotingPort, other.remotingPort) && Objects.equals(debuggerHostname, other.debuggerHostname)
                && Objects.equals(debuggerPort, other.debuggerPort) && Objects.equals(remoteModules, other.remoteModules);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which keeps the two consistent.
        return Objects.hash(id, name, remotingPort, debuggerHostname, debuggerPort, remoteModules, version);
    }
}
