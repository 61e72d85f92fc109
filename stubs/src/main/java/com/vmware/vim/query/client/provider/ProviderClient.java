/*
 * Stand-in for the inventory service's provider client: it keeps the session and makes the
 * authorization client. While it has no session it logs in through its configuration's
 * authentication strategy, at most getMaxLoginAttempts times.
 */
package com.vmware.vim.query.client.provider;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.cis.authorization.client.exception.AuthorizationClientException;
import com.vmware.vim.query.client.AuthenticationStrategy;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.ClientFactory;
import com.vmware.vim.query.client.QueryAuthenticationManager;

import java.net.URI;

public class ProviderClient implements Client {
    private final URI uri;
    private final ClientFactory.Configuration configuration;
    private final QueryAuthenticationManager authenticationManager = new QueryAuthenticationManager();

    public ProviderClient(URI uri, ClientFactory.Configuration configuration) {
        this.uri = uri;
        this.configuration = configuration;
        configuration.getClientConfig();
    }

    @Override
    public QueryAuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    public AuthorizationServiceClient newAuthorizationServiceClient(boolean useSessionCookie) {
        return new AuthorizationServiceClient(this);
    }

    public void ensureSession() throws AuthorizationClientException {
        AuthenticationStrategy strategy = configuration.getAuthenticationStrategy();
        for (int i = 0; !authenticationManager.hasSession() && i < strategy.getMaxLoginAttempts(); i++) {
            strategy.login(this);
        }
        if (!authenticationManager.hasSession()) {
            throw new AuthorizationClientException("No authenticated session with " + uri);
        }
    }

    public void close() {
        authenticationManager.logout();
    }
}
