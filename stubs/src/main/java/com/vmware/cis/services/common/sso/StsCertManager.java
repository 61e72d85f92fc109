/*
 * Stand-in for the manager of the STS signing certificates.
 */
package com.vmware.cis.services.common.sso;

public interface StsCertManager {
    interface CompletionCallback {
    }

    void refetchStsCertificates(CompletionCallback callback);
}
