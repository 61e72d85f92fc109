/*
 * Stand-in for the API runtime's message formatter: fills a String.format template.
 */
package com.vmware.vapi.l10n;

public class StringFormatTemplateFormatter {
    public String format(String template, String[] args) {
        return String.format(template, (Object[]) args);
    }
}
