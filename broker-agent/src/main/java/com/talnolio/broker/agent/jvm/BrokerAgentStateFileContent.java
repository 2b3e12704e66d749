package com.talnolio.broker.agent.jvm;

import java.util.UUID;

/**
 * What the state file holds: the id the broker gave the agent, and the JVM's state.
 */
public class BrokerAgentStateFileContent {

  private final UUID agentId;
  private final JvmState state;

  public BrokerAgentStateFileContent(UUID agentId, JvmState state) {
    this.agentId = agentId;
    this.state = state;
  }
}
