package com.talnolio.broker.protocol;

/**
 * The kind of agent that registers with the broker.
 */
public enum AgentType {
    JVM
}
