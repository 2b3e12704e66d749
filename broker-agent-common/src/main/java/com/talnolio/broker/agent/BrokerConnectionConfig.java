package com.talnolio.broker.agent;

import com.talnolio.broker.agent.ssl.BadPeerCertificate;
import com.talnolio.broker.agent.util.SslUtil;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Where the broker is and how to trust it: its websocket URL, the auth token, and the certificate
 * checks of a wss URL.
 */
public class BrokerConnectionConfig {

    /**
     * -D option: the fingerprint of a broker certificate to trust (see SslUtil.getFingerprint)
     */
    public static final String FINGERPRINT_PROPERTY = "rebel.broker.cert.fingerprint";

    /**
     * -D option: false turns certificate checks off
     */
    public static final String VERIFY_PROPERTY = "rebel.broker.cert.verify";

    private final URI url;
    private final String authToken;
    private final boolean verifySsl;
    private final String fingerprint;

    /**
     * @param fingerprint A certificate with this fingerprint is trusted even when the JDK's trust
     *                    store does not trust it; may be null
     */
    public BrokerConnectionConfig(URI url, String authToken, boolean verifySsl, String fingerprint) {
        this.url = url;
        this.authToken = authToken;
        this.verifySsl = verifySsl;
        this.fingerprint = fingerprint;
    }

    /**
     * A config without an auth token, whose certificate checks follow the -D options.
     */
    public static BrokerConnectionConfig from(URI url) {
        return new BrokerConnectionConfig(url, null, Boolean.parseBoolean(System.getProperty(VERIFY_PROPERTY, "true")),
                System.getProperty(FINGERPRINT_PROPERTY));
    }

    public BrokerConnectionConfig cloneWithNewPath(String path) {
        return new BrokerConnectionConfig(url.resolve(path), authToken, verifySsl, fingerprint);
    }

    public URI getUrl() {
        return url;
    }

    /**
     * The URL with an http(s) scheme turned into ws(s).
     */
    public URI getWsUrl() {
        return URI.create(url.toString().replaceFirst("^http", "ws"));
    }

    /**
     * The broker's root URL.
     */
    public URI getBrokerUrl() {
        return url.resolve("/");
    }

    public String getHostname() {
        return url.getHost();
    }

    public int getPort() {
        return url.getPort() != -1 ? url.getPort() : isSecured() ? 443 : 80;
    }

    public boolean isSecured() {
        return "wss".equalsIgnoreCase(url.getScheme()) || "https".equalsIgnoreCase(url.getScheme());
    }

    public String getAuthToken() {
        return authToken;
    }

    public boolean isVerifySsl() {
        return verifySsl;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    /**
     * Trusts what the JDK's default trust store trusts and a certificate with the configured
     * fingerprint, or any certificate when verification is off.
     */
    public SslContext getSslContext() {
        try {
            return SslContextBuilder.forClient()
                    .trustManager(verifySsl ? new FingerprintTrustManager() : InsecureTrustManagerFactory.INSTANCE.getTrustManagers()[0])
                    .build();
        } catch (SSLException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot create the SSL context", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable t) throws T {
        throw (T) t;
    }

    private class FingerprintTrustManager implements X509TrustManager {

        private final X509TrustManager jdkTrustManager;

        FingerprintTrustManager() throws GeneralSecurityException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            jdkTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            jdkTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (fingerprint != null && fingerprint.equalsIgnoreCase(SslUtil.getFingerprint(chain[0]))) {
                return;
            }
            try {
                jdkTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                // checkServerTrusted declares only CertificateException; BadPeerCertificate is thrown
                // past that, so the failed handshake reports it, with the peer's certificate, as it is.
                BadPeerCertificate badPeerCertificate = new BadPeerCertificate(e.getMessage(), chain[0]);
                badPeerCertificate.initCause(e);
                BrokerConnectionConfig.<RuntimeException>raise(badPeerCertificate);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return jdkTrustManager.getAcceptedIssuers();
        }
    }
}
