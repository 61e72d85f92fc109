/*
 * Stand-in for the API's localizable message: its id, its text and the arguments in the text.
 */
package com.vmware.vapi.std;

import java.util.List;

public class LocalizableMessage {
    private final String id;
    private final String defaultMessage;
    private final List<String> args;

    public LocalizableMessage(String id, String defaultMessage, List<String> args) {
        this.id = id;
        this.defaultMessage = defaultMessage;
        this.args = args;
    }

    public String getId() {
        return id;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }

    public List<String> getArgs() {
        return args;
    }
}
