/*
 * Static helpers that read the local hostname, process id and VM name from the JDK.
 */
package com.talnolio.broker.agent.util;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facts of the running JVM.
 */
public final class JvmInfo {

    private JvmInfo() {
    }

    public static String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // A local host name that cannot be resolved is reported as "unknown" instead of
            // throwing.
            return "unknown";
        }
    }

    /**
     * Takes the text before the first @. If the name has no @, the whole name is returned.
     */
    public static String getProcessId() {
        // The runtime's name is "pid@hostname"
        return ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
    }

    public static String getJvmName() {
        return ManagementFactory.getRuntimeMXBean().getVmName();
    }
}
