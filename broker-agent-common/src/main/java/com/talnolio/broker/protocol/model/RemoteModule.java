package com.talnolio.broker.protocol.model;

import java.util.Objects;
import java.util.UUID;

/**
 * A module registered in a JVM: its own id, and the remote id it was registered under.
 */
public class RemoteModule {

    private final UUID id;
    private final String remoteId;

    public RemoteModule(UUID id, String remoteId) {
        this.id = id;
        this.remoteId = remoteId;
    }

    public UUID getId() {
        return id;
    }

    public String getRemoteId() {
        return remoteId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RemoteModule)) {
            return false;
        }
        RemoteModule other = (RemoteModule) o;
        return Objects.equals(id, other.id) && Objects.equals(remoteId, other.remoteId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, remoteId);
    }
}
