/*
 * Stand-in for the API's standard error InvalidArgument.
 */
package com.vmware.vapi.std.errors;

import com.vmware.vapi.std.LocalizableMessage;

import java.util.List;

public class InvalidArgument extends Error {
    public InvalidArgument(List<LocalizableMessage> messages, Object data) {
        super(messages, data);
    }
}
