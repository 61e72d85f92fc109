/*
 * Stand-in for the API runtime's error for a request token whose signature does not verify.
 */
package com.vmware.vapi.dsig.json;

public class SignatureException extends RuntimeException {
    public SignatureException(String message) {
        super(message);
    }
}
