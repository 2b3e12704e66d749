/*
 * Runs the stub broker with TLS from the broker-test.p12 keystore and checks how the agent treats
 * that certificate. A verifying agent without a fingerprint is refused and warns, while pinning
 * the certificate's fingerprint lets an agent register. Turning verification off connects, and a
 * different fingerprint fails with BadPeerCertificate.
 */
package com.talnolio.broker.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talnolio.broker.agent.jvm.JvmAgent;
import com.talnolio.broker.agent.ssl.BadPeerCertificate;
import com.talnolio.broker.agent.util.SslUtil;
import com.talnolio.broker.stub.StubBroker;

import io.netty.handler.ssl.SslContext;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Against the stub serving wss with a self-signed certificate that the JDK does not trust.
 */
class CertificateTest extends BrokerTestBase {

    /**
     * Password used both for the stub's server context and for loading the keystore in
     * fingerprint().
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    @Override
    protected SslContext sslContext() throws Exception {
        // The resource URL is turned into a file path because serverSslContext takes a path
        // string; this works only while the resource is a file on disk.
        return StubBroker.serverSslContext(Paths.get(getClass().getResource("/broker-test.p12").toURI()).toString(), PASSWORD);
    }

    private BrokerConnectionConfig wss(boolean verify, String fingerprint) {
        // No auth token. The verify flag and fingerprint go into the config unchanged, since they
        // are what each test varies.
        return new BrokerConnectionConfig(URI.create("wss://127.0.0.1:" + port + "/agent"), null, verify, fingerprint);
    }

    private String fingerprint() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/broker-test.p12")) {
            keyStore.load(in, PASSWORD);
        }
        // Reads the certificate under alias "broker" and formats it with SslUtil, the same form
        // the agent logs in its "Fingerprint: " warning.
        return SslUtil.getFingerprint((X509Certificate) keyStore.getCertificate("broker"));
    }

    @Test
    void untrustedCertificateShowsABannerOnceAndItsFingerprintLetsTheAgentIn() throws Exception {
        StatusRecorder statuses = new StatusRecorder();
        startJvmAgent(wss(true, null), 1, 2, null).registerBrokerConnectionListener(statuses);
        String fingerprint = fingerprint();
        // Two DISCONNECTED events mean the agent failed at least twice, so a count of exactly one
        // "Untrusted certificate:" warning shows the banner is not repeated for each attempt.
        await(() -> warnings.contains("Fingerprint: " + fingerprint));
        statuses.await(ConnectionStatus.DISCONNECTED);
        statuses.await(ConnectionStatus.DISCONNECTED);
        assertEquals(1, warnings.stream().filter("Untrusted certificate:"::equals).count());

        // A second agent against the same stub, now pinning the logged fingerprint. It must get
        // through TLS and register as a JVM.
        JvmAgent trusted = startJvmAgent(wss(true, fingerprint), 1, 2, null);
        awaitRegistered(trusted);
    }

    @Test
    void verifyOffAcceptsAnyCertificateAndAnotherFingerprintIsRefused() throws Exception {
        // connectAsync without retry. Its future yields the connection once the TLS handshake and
        // websocket setup succeed.
        WebsocketBrokerAgent unverified = closeAfter(new WebsocketBrokerAgent(wss(false, null), (status, cause) -> { }, message -> { }));
        assertNotNull(unverified.connectAsync().get(10, TimeUnit.SECONDS));

        // Verification is on and "00:11:22" matches no certificate, so the failure cause must be
        // BadPeerCertificate.
        WebsocketBrokerAgent otherFingerprint = closeAfter(new WebsocketBrokerAgent(wss(true, "00:11:22"), (status, cause) -> { }, message -> { }));
        ExecutionException refused = assertThrows(ExecutionException.class, () -> otherFingerprint.connectAsync().get(10, TimeUnit.SECONDS));
        assertInstanceOf(BadPeerCertificate.class, refused.getCause());
    }
}
