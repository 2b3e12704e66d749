/*
 * Unit-tests Jvm with an in-memory BrokerConnection that reports itself connected and records each
 * message sent, so no network is used. One test checks when syncStateChange sends, and the other
 * checks which module deregisterModule removes when two share a remote id.
 */
package com.talnolio.broker.agent.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.broker.agent.BrokerConnection;
import com.talnolio.broker.protocol.message.Message;
import com.talnolio.broker.protocol.message.RequestMessage;
import com.talnolio.broker.protocol.message.ResponseMessage;
import com.talnolio.broker.protocol.model.RemoteModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class JvmTest {

  private final List<Message> sent = new ArrayList<>();
  private final JvmState state = new JvmState("jvm", 1, "localhost", 2);
  private final Jvm jvm = new Jvm(new BrokerConnection() {
    @Override
    public boolean isConnected() {
      return true;
    }

    @Override
    public CompletableFuture<Void> sendMessage(Message message) {
      sent.add(message);
      return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<ResponseMessage> sendRequest(RequestMessage message) {
      // Throwing here makes a test fail if Jvm sends a request during these calls.
      throw new UnsupportedOperationException();
    }
  }, state, null);

  @Test
  void syncSendsOnlyOnceTheJvmHasAnIdAndThenOnlyChanges() {
    // Before setId the JVM has no id, so nothing is sent. After it, the first sync sends, a second
    // with no change sends nothing, and the rename makes the next one send again, which gives two
    // messages in all.
    assertFalse(jvm.syncStateChange());
    jvm.setId(UUID.randomUUID());
    assertTrue(jvm.syncStateChange());
    assertFalse(jvm.syncStateChange());
    jvm.updateJvmName("renamed");
    assertTrue(jvm.syncStateChange());
    assertEquals(2, sent.size());
  }

  @Test
  void deregisterRemovesTheFirstModuleWithThatRemoteIdOnly() {
    jvm.registerModule("same");
    RemoteModule second = jvm.registerModule("same");
    jvm.deregisterModule("unknown");
    jvm.deregisterModule("same");
    // Of two modules registered under "same", only the first is removed, and the unknown id
    // removes nothing, so only the second is left.
    assertEquals(Collections.singletonList(second), state.getRemoteModules());
  }
}
