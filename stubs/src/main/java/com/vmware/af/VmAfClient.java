/*
 * Stand-in for the client of the machine's domain join service: the domain controller is the
 * host that the client was made for.
 */
package com.vmware.af;

public class VmAfClient {
    private final String host;

    public VmAfClient(String host) {
        this.host = host;
    }

    public String getDomainController() {
        return host;
    }
}
