/*
 * Tests JvmAgent against a broker set up through BrokerTestBase helpers. It covers registration
 * and the state file it writes, periodic syncing of name and module changes, the error logged when
 * JVM registration fails, and the warning logged for an unlicensed broker. Tests that need the ids
 * wait with awaitRegistered first.
 */
package com.talnolio.broker.agent.jvm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnolio.broker.agent.BrokerConnectionConfig;
import com.talnolio.broker.agent.BrokerTestBase;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JvmAgentTest extends BrokerTestBase {

  @Test
  void registersAsAgentThenAsJvmAndWritesBothIdsToTheStateFile(@TempDir Path dir) throws Exception {
    Path stateFile = dir.resolve("state.json");
    JvmAgent agent = startJvmAgent(config("/agent"), 1, 2, stateFile);
    awaitRegistered(agent);

    // The file is read only after awaitRegistered, since it holds the agent id at its top level
    // and the JVM id under state.id, and each comes from its own registration.
    JsonObject content = JsonParser.parseString(new String(Files.readAllBytes(stateFile), UTF_8)).getAsJsonObject();
    assertEquals(agent.getAgentId().toString(), content.get("agentId").getAsString());
    assertEquals(agent.getJvmId().toString(), content.getAsJsonObject("state").get("id").getAsString());
  }

  @Test
  void periodicSyncBringsEachChangeToTheBroker() throws Exception {
    JvmAgent agent = startJvmAgent(config("/agent"), 1, 2, null);
    awaitRegistered(agent);

    agent.updateJvmName("renamed-jvm");
    agent.registerModule("module-a");
    // Sync runs periodically, so the test polls the broker's last received state until both the
    // new name and the module appear, rather than asserting at once.
    await(() -> brokerState(agent).contains("\"name\":\"renamed-jvm\"") && brokerState(agent).contains("module-a"));

    // An unknown module id is deregistered first to show that it does not stop module-a's removal
    // from reaching the broker.
    agent.deregisterModule("unknown-module");
    agent.deregisterModule("module-a");
    await(() -> !brokerState(agent).contains("module-a"));
  }

  private String brokerState(JvmAgent agent) {
    return new Gson().toJson(stub.getJvm(agent.getJvmId()));
  }

  @Test
  void failedJvmRegistrationIsReported() throws Exception {
    // onAgentConnected is called directly to start JVM registration, and the test expects that
    // registration to fail on this URI.
    JvmAgent agent = startJvmAgent(BrokerConnectionConfig.from(URI.create("ws://127.0.0.1:" + freePort() + "/agent")), 1, 2, null);
    agent.onAgentConnected();
    await(() -> errors.stream().anyMatch(line -> line.startsWith("JVM registration with the broker failed")));
  }

  @Test
  void unlicensedBrokerShowsABannerWithItsStatusMessage() throws Exception {
    startJvmAgent(config("/agent"), 1, 2, null);
    await(() -> warnings.stream().anyMatch(line -> line.endsWith(": This stand-in broker has no licence")));
  }
}
