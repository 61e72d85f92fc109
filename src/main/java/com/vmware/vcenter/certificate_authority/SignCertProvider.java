package com.vmware.vcenter.certificate_authority;

import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * The signing service: signs a certificate signing request for a duration in days.
 */
public interface SignCertProvider {
    void signCertFromCSR(String csr, Long duration, AsyncContext<String> asyncContext);
}
