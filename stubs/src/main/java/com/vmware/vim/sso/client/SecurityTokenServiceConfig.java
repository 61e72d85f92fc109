/*
 * Stand-in for the sign-in service client's configuration; only the holder-of-key part is used.
 */
package com.vmware.vim.sso.client;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

public class SecurityTokenServiceConfig {
    public static class HolderOfKeyConfig {
        private final PrivateKey privateKey;
        private final X509Certificate certificate;

        public HolderOfKeyConfig(PrivateKey privateKey, X509Certificate certificate, Provider provider) {
            this.privateKey = privateKey;
            this.certificate = certificate;
        }

        public PrivateKey getPrivateKey() {
            return privateKey;
        }

        public X509Certificate getCertificate() {
            return certificate;
        }
    }
}
