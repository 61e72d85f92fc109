/*
 * Stand-in for the certificate authority client's error: a message with the server's error code.
 */
package com.vmware.certificate;

public class VMCAException extends Exception {
    private final int errorCode;

    public VMCAException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
