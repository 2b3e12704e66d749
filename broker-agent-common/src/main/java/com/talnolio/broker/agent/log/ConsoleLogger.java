package com.talnolio.broker.agent.log;

/**
 * Messages meant for the user of the host program, in its console.
 */
public interface ConsoleLogger {

    void info(String message);

    void warn(String message);

    void error(String message, Throwable t);
}
