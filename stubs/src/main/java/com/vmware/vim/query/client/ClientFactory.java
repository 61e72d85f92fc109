/*
 * Stand-in for the inventory client factory's configuration.
 */
package com.vmware.vim.query.client;

import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

public interface ClientFactory {
    interface Configuration {
        AuthenticationStrategy getAuthenticationStrategy();

        HttpClientConfiguration getClientConfig();

        Class<?> getVersion();
    }
}
