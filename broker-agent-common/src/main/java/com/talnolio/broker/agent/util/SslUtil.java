/*
 * Reads a certificate's subject, issuer and SHA-256 fingerprint; the fingerprint is what
 * BrokerConnectionConfig compares with its configured value to trust a broker certificate.
 */
package com.talnolio.broker.agent.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

public final class SslUtil {

    private SslUtil() {
    }

    public static String getSubject(X509Certificate cert) {
        return cert.getSubjectX500Principal().getName();
    }

    public static String getIssuer(X509Certificate cert) {
        return cert.getIssuerX500Principal().getName();
    }

    /**
     * The SHA-256 fingerprint as colon-separated hex bytes, the form that the fingerprint option takes.
     */
    public static String getFingerprint(X509Certificate cert) {
        try {
            StringBuilder fingerprint = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) {
                // Each byte gives two upper-case hex digits, joined by colons: bytes 0x0A and 0xFF
                // give 0A:FF. The first byte gets no colon, as the builder is still empty.
                fingerprint.append(fingerprint.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            return fingerprint.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
