/*
 * Stand-in for the sign-in service client's configuration; only the holder-of-key certificate is
 * used.
 */
package com.vmware.vim.sso.client;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

public class SecurityTokenServiceConfig {
    public static class HolderOfKeyConfig {
        private final X509Certificate certificate;

        public HolderOfKeyConfig(PrivateKey privateKey, X509Certificate certificate, Provider provider) {
            this.certificate = certificate;
        }

        public X509Certificate getCertificate() {
            return certificate;
        }
    }
}
