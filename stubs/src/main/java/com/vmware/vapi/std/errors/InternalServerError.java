/*
 * Stand-in for the API's standard error InternalServerError.
 */
package com.vmware.vapi.std.errors;

import com.vmware.vapi.std.LocalizableMessage;

import java.util.List;

public class InternalServerError extends Error {
    public InternalServerError(List<LocalizableMessage> messages, Object data) {
        super(messages, data);
    }
}
