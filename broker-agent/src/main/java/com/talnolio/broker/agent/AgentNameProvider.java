package com.talnolio.broker.agent;

/**
 * Handed in by the host program: the name under which its JVM is shown.
 */
public interface AgentNameProvider {

    String getName();
}
