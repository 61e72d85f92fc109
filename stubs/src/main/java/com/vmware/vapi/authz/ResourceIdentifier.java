/*
 * Stand-in for the API runtime's resource identifier: an id, which may name an operation.
 */
package com.vmware.vapi.authz;

public class ResourceIdentifier {
    private final String id;
    private final boolean operation;

    public ResourceIdentifier(String id, boolean operation) {
        this.id = id;
        this.operation = operation;
    }

    public String getId() {
        return id;
    }

    public boolean isOperation() {
        return operation;
    }
}
