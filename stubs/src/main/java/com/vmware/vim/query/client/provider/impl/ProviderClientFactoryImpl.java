/*
 * Stand-in for the factory of the inventory service's provider clients.
 */
package com.vmware.vim.query.client.provider.impl;

import com.vmware.vim.query.client.ClientFactory;
import com.vmware.vim.query.client.provider.ProviderClient;

import java.net.URI;

public class ProviderClientFactoryImpl {
    public ProviderClient createClient(URI uri, ClientFactory.Configuration configuration) {
        return new ProviderClient(uri, configuration);
    }
}
