package com.talnolio.broker.agent.log;

/**
 * A console logger that shows nothing, for hosts without a console.
 */
public final class NopConsoleLogger implements ConsoleLogger {

    public static final NopConsoleLogger INSTANCE = new NopConsoleLogger();

    private NopConsoleLogger() {
    }

    @Override
    public void info(String message) {
    }

    @Override
    public void warn(String message) {
    }

    @Override
    public void error(String message, Throwable t) {
    }
}
