/*
 * Stand-in for the inventory client's session: a login needs an unexpired SAML token and the
 * private key of the certificate that the token is confirmed with.
 */
package com.vmware.vim.query.client;

import com.vmware.vim.sso.client.SamlToken;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

public class QueryAuthenticationManager {
    private volatile SamlToken token;

    public void loginBySamlToken(SamlToken samlToken, PrivateKey privateKey) throws GeneralSecurityException {
        byte[] challenge = samlToken.getSubject().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256with" + privateKey.getAlgorithm());
        signature.initSign(privateKey);
        signature.update(challenge);
        byte[] proof = signature.sign();
        signature.initVerify(samlToken.getConfirmationCertificate());
        signature.update(challenge);
        if (samlToken.isExpired() || !signature.verify(proof)) {
            throw new GeneralSecurityException("The SAML token is expired or the private key does not hold it");
        }
        token = samlToken;
    }

    public boolean hasSession() {
        SamlToken current = token;
        return current != null && !current.isExpired();
    }

    public void logout() {
        token = null;
    }
}
