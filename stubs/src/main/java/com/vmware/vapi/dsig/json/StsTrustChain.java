/*
 * Stand-in for the API runtime's source of the STS signing chain that request tokens are
 * verified against.
 */
package com.vmware.vapi.dsig.json;

import java.security.cert.X509Certificate;

public interface StsTrustChain {
    X509Certificate[] getStsTrustChain();
}
