package com.talnolio.broker.agent.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/**
 * The broker's certificate is not trusted. It carries that certificate, so the user can be shown
 * what to whitelist.
 */
public class BadPeerCertificate extends SSLException {

    private final X509Certificate cert;

    public BadPeerCertificate(String reason, X509Certificate cert) {
        super(reason);
        this.cert = cert;
    }

    public X509Certificate getCert() {
        return cert;
    }
}
