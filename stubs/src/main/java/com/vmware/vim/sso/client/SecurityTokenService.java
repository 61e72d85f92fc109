/*
 * Stand-in for the sign-in service (STS) client: issues a token for the subject of the
 * holder-of-key certificate, confirmed with that certificate, for the requested lifetime.
 */
package com.vmware.vim.sso.client;

import java.security.cert.X509Certificate;

public class SecurityTokenService {
    private final SecurityTokenServiceConfig.HolderOfKeyConfig hokConfig;

    public SecurityTokenService(SecurityTokenServiceConfig.HolderOfKeyConfig hokConfig) {
        this.hokConfig = hokConfig;
    }

    public SamlToken acquireTokenByCertificate(TokenSpec tokenSpec) {
        X509Certificate certificate = hokConfig.getCertificate();
        return new SamlToken(certificate.getSubjectX500Principal().getName(), certificate,
                System.currentTimeMillis() + tokenSpec.getLifetimeSecs() * 1000);
    }
}
