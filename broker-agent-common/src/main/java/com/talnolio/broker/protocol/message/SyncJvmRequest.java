package com.talnolio.broker.protocol.message;

import com.talnolio.broker.protocol.MessageType;
import com.talnolio.broker.protocol.model.JVM;

/**
 * Sends the broker a new state of a registered JVM.
 */
public class SyncJvmRequest extends RequestMessage {

    private final JVM jvm;

    public SyncJvmRequest(JVM jvm) {
        super(MessageType.SYNC_JVM_REQUEST);
        this.jvm = jvm;
    }

    public JVM getJvm() {
        return jvm;
    }
}
