/*
 * Command-line entry point with two modes chosen by the first argument. jvm builds and starts a
 * JvmAgent from the arguments and registers each remaining argument as a module, and any other
 * value starts an HttpProxy and a TcpProxy for one JVM id. All diagnostics go through one
 * ConsoleLogger that prints to standard output, and both modes end by having the main thread join
 * itself, which never returns.
 */
package com.talnolio.broker.example;

import com.talnolio.broker.agent.BrokerConnectionConfig;
import com.talnolio.broker.agent.ide.proxy.HttpProxy;
import com.talnolio.broker.agent.ide.proxy.TcpProxy;
import com.talnolio.broker.agent.jvm.JvmAgent;
import com.talnolio.broker.agent.log.ConsoleLogger;

import java.net.URI;
import java.nio.file.Paths;

/**
 * The part of a program that uses the library, with its two sides:
 * <pre>
 * jvm &lt;broker-url&gt; &lt;name&gt; &lt;remoting-port&gt; &lt;debugger-host&gt; &lt;debugger-port&gt; &lt;state-file&gt; [module-id...]
 * ide &lt;broker-url&gt; &lt;jvm-id&gt; &lt;http-port&gt; &lt;tcp-port&gt;
 * </pre>
 * Both stay up until stopped.
 */
public class Example {

    private static final ConsoleLogger CONSOLE = new ConsoleLogger() {
        @Override
        public void info(String message) {
            System.out.println("[broker] " + message);
        }

        @Override
        public void warn(String message) {
            System.out.println("[broker] WARN " + message);
        }

        @Override
        public void error(String message, Throwable t) {
            // Only the throwable's toString is printed, not its stack trace, and the suffix is
            // left out when it is null.
            System.out.println("[broker] ERROR " + message + (t != null ? ": " + t : ""));
        }
    };

    public static void main(String[] args) throws Exception {
        // args[1] is parsed before the mode is checked, so both modes need at least two arguments,
        // and a missing one throws ArrayIndexOutOfBoundsException.
        BrokerConnectionConfig config = BrokerConnectionConfig.from(URI.create(args[1]));
        if ("jvm".equals(args[0])) {
            JvmAgent agent = JvmAgent.Builder.builder()
                    .withConnectionConfig(config)
                    .withLogger(CONSOLE)
                    .withNameProvider(() -> args[2])
                    .withRemotingPort(Integer.parseInt(args[3]))
                    .withDebuggerHostname(args[4])
                    .withDebuggerPort(Integer.parseInt(args[5]))
                    .withStateFile(Paths.get(args[6]))
                    .withProduct("example")
                    .withProductVersion("1.0")
                    .build();
            agent.start();
            // Arguments from index 7 on are module ids, registered after start; with none given,
            // no module is registered.
            for (int i = 7; i < args.length; i++) {
                agent.registerModule(args[i]);
            }
        } else {
            // URIs that start with /{jvm-id}/ map to that JVM's sync path, so for jvm id abc the
            // URI /abc/x maps to /jvm/abc/sync; for any other URI the function returns null.
            String jvmPrefix = "/" + args[2] + "/";
            BrokerConnectionConfig syncConfig = config.cloneWithNewPath("/jvm/" + args[2] + "/sync");
            new HttpProxy(CONSOLE, Integer.parseInt(args[3]), uri -> uri.startsWith(jvmPrefix) ? syncConfig : null).start();
            // The TCP port is tunnelled to the debug path of the same JVM.
            new TcpProxy(Integer.parseInt(args[4]), config.cloneWithNewPath("/jvm/" + args[2] + "/debug")).start();
        }
        Thread.currentThread().join();
    }
}
