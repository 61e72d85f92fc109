package com.vmware.vcenter.certificate_authority;

import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * The root certificate service.
 */
public interface GetRootProvider {
    void getRoot(AsyncContext<String> asyncContext);
}
