/*
 * Stand-in for the API's standard error: the messages that tell what went wrong. Its subclasses
 * name the kind of error.
 */
package com.vmware.vapi.std.errors;

import com.vmware.vapi.std.LocalizableMessage;

import java.util.List;

public class Error extends RuntimeException {
    private final List<LocalizableMessage> messages;

    public Error(List<LocalizableMessage> messages, Object data) {
        super(messages.isEmpty() ? null : messages.get(0).getDefaultMessage());
        this.messages = messages;
    }

    public List<LocalizableMessage> getMessages() {
        return messages;
    }
}
