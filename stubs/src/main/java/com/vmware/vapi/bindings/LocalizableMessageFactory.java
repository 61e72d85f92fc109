/*
 * Stand-in for the API runtime's message factory: a message's text is its template from the
 * bundle, filled with the arguments.
 */
package com.vmware.vapi.bindings;

import com.vmware.vapi.l10n.StringFormatTemplateFormatter;
import com.vmware.vapi.std.LocalizableMessage;

import java.util.Arrays;
import java.util.ResourceBundle;

public class LocalizableMessageFactory {
    private final ResourceBundle bundle;
    private final StringFormatTemplateFormatter formatter;

    public LocalizableMessageFactory(ResourceBundle bundle, StringFormatTemplateFormatter formatter) {
        this.bundle = bundle;
        this.formatter = formatter;
    }

    public LocalizableMessage getLocalizableMessage(String id, String[] args) {
        return new LocalizableMessage(id, formatter.format(bundle.getString(id), args), Arrays.asList(args));
    }
}
