/*
 * Loads broker-agent-build.properties from the classpath once, during class initialization. It
 * serves the file's version and build entries, with "unknown" as the fallback.
 */
package com.talnolio.broker.agent.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the agent's version and build info, which the build writes into broker-agent-build.properties.
 */
public final class BuildInfoReader {

    private static final Logger log = LoggerFactory.getLogger(BuildInfoReader.class);

    /**
     * Filled by read() during class initialization, so the resource is read once per loaded class.
     */
    private static final Properties BUILD_INFO = read();

    private BuildInfoReader() {
    }

    private static Properties read() {
        Properties properties = new Properties();
        try (InputStream in = BuildInfoReader.class.getResourceAsStream("/broker-agent-build.properties")) {
            // A missing resource leaves the properties empty, so both getters return "unknown"
            // instead of failing.
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // A read error is only logged, and any key that did not load falls back to "unknown".
            log.warn("Cannot read the build info", e);
        }
        return properties;
    }

    public static String getBuildVersion() {
        return BUILD_INFO.getProperty("version", "unknown");
    }

    public static String getBuildInfo() {
        return BUILD_INFO.getProperty("build", "unknown");
    }
}
