/*
 * Stand-in for the authorization client's error.
 */
package com.vmware.cis.authorization.client.exception;

public class AuthorizationClientException extends Exception {
    public AuthorizationClientException(String message) {
        super(message);
    }
}
