/*
 * Stand-in for the sign-in service's SAML token: its subject, the holder-of-key certificate that
 * it is confirmed with, and when it expires.
 */
package com.vmware.vim.sso.client;

import java.security.cert.X509Certificate;

public class SamlToken {
    private final String subject;
    private final X509Certificate confirmationCertificate;
    private final long expiresAtMillis;

    SamlToken(String subject, X509Certificate confirmationCertificate, long expiresAtMillis) {
        this.subject = subject;
        this.confirmationCertificate = confirmationCertificate;
        this.expiresAtMillis = expiresAtMillis;
    }

    public String getSubject() {
        return subject;
    }

    public X509Certificate getConfirmationCertificate() {
        return confirmationCertificate;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAtMillis;
    }
}
