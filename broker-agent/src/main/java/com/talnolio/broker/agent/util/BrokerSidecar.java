/*
 * Static entry point that opens a tunnel. It turns the plain Config into a BrokerConnectionConfig,
 * splits the TCP target into host and port, and hands both to a WsToTcpProxy, returning that
 * proxy's connect future. Config has public fields that only executeTunnel reads, so they must be
 * filled in before the call.
 */
package com.talnolio.broker.agent.util;

import com.talnolio.broker.agent.BrokerConnectionConfig;
import com.talnolio.broker.agent.log.ConsoleLogger;
import com.talnolio.broker.agent.websocketbridege.WsToTcpProxy;

import io.netty.channel.ChannelFuture;

import java.io.IOException;
import java.net.URI;
import java.util.List;

/**
 * Opens a broker tunnel in this process: the websocket at the tunnel's URL is relayed to a TCP address.
 */
public final class BrokerSidecar {

    private BrokerSidecar() {
    }

    public static class Config {
        public String websocketUrl;
        public String authToken;
        public boolean certificateVerify;
        /**
         * Certificates to trust by fingerprint; the first one is used
         */
        public List<String> certificateFingerprint;
        /**
         * host:port
         */
        public String tcpAddress;
    }

    public static ChannelFuture executeTunnel(Config config, ConsoleLogger consoleLogger) throws IOException, InterruptedException {
        // The fingerprint list must be non-null. An empty list gives null, and for a list like [a,
        // b] only a is passed on.
        String fingerprint = config.certificateFingerprint.isEmpty() ? null : config.certificateFingerprint.get(0);
        BrokerConnectionConfig connectionConfig = new BrokerConnectionConfig(URI.create(config.websocketUrl), config.authToken,
                config.certificateVerify, fingerprint);
        // The split is at the last colon, so earlier colons stay in the host part. For example,
        // "localhost:8080" gives host localhost and port 8080.
        int separator = config.tcpAddress.lastIndexOf(':');
        consoleLogger.info("Opening tunnel " + config.websocketUrl + " -> " + config.tcpAddress);
        return new WsToTcpProxy(connectionConfig, config.tcpAddress.substring(0, separator),
                Integer.parseInt(config.tcpAddress.substring(separator + 1))).connect();
    }
}
