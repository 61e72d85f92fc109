package com.vmware.certificateauthority.impl;

/**
 * An input that the certificate authority refuses. The providers report it as InvalidArgument.
 */
public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
