package com.vmware.certificateauthority.impl;

/**
 * A failure inside the certificate authority server. The providers report it as
 * InternalServerError.
 */
public class InternalServerErrorException extends Exception {
    public InternalServerErrorException(String message) {
        super(message);
    }
}
