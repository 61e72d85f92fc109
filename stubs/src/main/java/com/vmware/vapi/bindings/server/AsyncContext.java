/*
 * Stand-in for the API runtime's call context: a provider hands it the result or the error of
 * the call.
 */
package com.vmware.vapi.bindings.server;

public interface AsyncContext<T> {
    void setResult(T result);

    void setError(RuntimeException error);
}
