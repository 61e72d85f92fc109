/*
 * Stand-in for the certificate authority client's server context: made only by
 * VMCAAdapter2.getServerContext once the machine account's password is accepted.
 */
package com.vmware.certificate;

public class VMCAServerContext {
    VMCAServerContext() {
    }
}
