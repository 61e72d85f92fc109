package com.vmware.certificateauthority.vapi.impl.setup;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.featurestateswitch.FeatureState;
import com.vmware.vim.query.client.AuthenticationStrategy;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.ClientFactory;
import com.vmware.vim.query.client.QueryAuthenticationManager;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.query.client.provider.impl.ProviderClientFactoryImpl;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This util class calls createClientConfiguration(),getSamlTokenForSolution(), connect() to
 * generate a session-authenticated authz client, which is used to validate user permissions
 * 
 */
public class AuthzServiceUtil {
    private static final Log _log = LogFactory.getLog(AuthzServiceUtil.class);
    /**
     * Volatile so the double-checked read in getAuthzClient sees a fully built client.
     */
    private volatile AuthorizationServiceClient _authzClient;
    private ProviderClient _client;
    /**
     * Used instead of the lookup-service endpoint when VC_FIPS_SIDECAR is on.
     */
    private final static String  INVSVC_SIDECAR_URI = "http://localhost:1080/invsvc/";

    /**
     * To maintain synchronisation between different threads for checking the authz session status.
     */
    private volatile boolean _authzClientSessionEstablished = false;

    /**
     * lock to create authz client session. This lock along with volatile _authzClientSessionEstablished helps to avoid creating
     * authz client session multiple times
     */
    private ReentrantLock _authzSessionLock = new ReentrantLock();

    /**
     * Client side HTTP timeout for the authz connection, 2 mins.
     */
    private static final int HTTP_TIMEOUT_IN_MILLISECONDS = 2 * 60 * 1000;
    /*
     * Lifetime requested for the solution-user token, in seconds.
     */
    private static final long TOKEN_LIFETIME_IN_SECS = 24 * 60 * 60;

    /**
     * Construct client configuration
     * 
     * @return client configuration authenticating with a solution-user token
     */
    private ClientFactory.Configuration createClientConfiguration() {

        // Every login this configuration triggers goes through retryLogin with a solution-user
        // token.
        return new ClientFactory.Configuration() {
            @Override
            public AuthenticationStrategy getAuthenticationStrategy() {
                return new AuthenticationStrategy() {

                    @Override
                    public int getMaxLoginAttempts() {
                        return 5;
                    }

                    /*
                     * Logs the client in again with a new solution-user token.
                     */
                    public void login(Client client) {
                        // Clearing the flag first makes retryLogin perform a new login. Otherwise
                        // it would see the earlier session's flag and return without logging in.
                        _authzClientSessionEstablished = false;
                        retryLogin(client);
                    }
                };
            }

            @Override
            public HttpClientConfiguration getClientConfig() {
                HttpClientConfiguration clientConfig = null;
                try {
                    clientConfig = HttpClientConfiguration.Factory.newInstance();
                    clientConfig.getHttpConfiguration().setTimeoutMs(HTTP_TIMEOUT_IN_MILLISECONDS);
                    // With the sidecar enabled, SSL initialization is skipped; connect then
                    // targets the plain-http localhost sidecar URI.
                    if(FeatureState.getVC_FIPS_SIDECAR()) {
                        clientConfig.getHttpConfiguration().setInitializeSsl(false);
                    }
                    return clientConfig;
                } catch (Exception e) {
                    // Wrapped unchecked so the failure still reaches the caller.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public Class<?> getVersion() {
                return null;
            }
        };
    }

    /**
     * This method is used to generated the SAML token for solution user to login to authz.
     * 
     * @return Saml token for solution user
     * @throws Exception
     */
    private SamlToken getSamlTokenForSolution() throws Exception {
        // fetching Machine certificate.
        X509Certificate[] certs = ServiceUtil.getCertsFromStore("machine");
        // Pairs the first certificate of the "machine" entry with that entry's private key as the
        // holder-of-key credentials. The store must return at least one certificate.
        SecurityTokenServiceConfig.HolderOfKeyConfig hokConfig = new SecurityTokenServiceConfig.HolderOfKeyConfig(
                ServiceUtil.getPrivateKey("machine"), certs[0], null);
        SecurityTokenService tokenService = ServiceUtil.getSecurityTokenService(hokConfig);
        // TOKEN_LIFETIME_IN_SECS = 24 * 60 * 60 = 86,400 s, one day.
        TokenSpec.Builder builder = new TokenSpec.Builder(TOKEN_LIFETIME_IN_SECS);
        // Requests a delegable token with no named delegate.
        builder.delegationSpec(new TokenSpec.DelegationSpec(true, null));
        TokenSpec tokenSpec = builder.createTokenSpec();
        return tokenService.acquireTokenByCertificate(tokenSpec);
    }

    /**
     * This method is used to provide the authz client to achieve privileges configured on user level
     * 
     * @return the initialized authz client
     * @throws Exception
     */
    private AuthorizationServiceClient connect() throws Exception {

        AuthorizationServiceClient localAuthzClient = null;
        URI invsvcURI;

        try {
            _log.info("Creating AuthzClient");
            if (FeatureState.getVC_FIPS_SIDECAR()) {
                _log.debug("Using Sidecar urls as VC_FIPS_SIDECAR is enabled.");
                invsvcURI = URI.create(INVSVC_SIDECAR_URI);
            } else {
                ServiceRegistration.Endpoint ep = ServiceUtil.getISEndpoint();
                invsvcURI = ep.getUrl();
            }
            ClientFactory.Configuration cfg = createClientConfiguration();
            // Kept in a field so close() can log out of and close this connection.
            _client = new ProviderClientFactoryImpl().createClient(invsvcURI, cfg);

            localAuthzClient = _client.newAuthorizationServiceClient(false);
            localAuthzClient.init();
            _log.info("Created AuthzClient successfully");
        } catch (Exception e) {
            _log.error("Error creating authz client", e);
            // Rethrown so getAuthzClient leaves _authzClient null and a later call connects again.
            throw e;
        }
        return localAuthzClient;
    }

    /**
     * Intercept and cache Authz client when created
     * 
     * @return the cached authz client
     * @throws Exception
     */
    public AuthorizationServiceClient getAuthzClient() throws Exception {

        /*
         * double checked locking pattern to avoid the performance penalty
         */

        AuthorizationServiceClient localAuthzClientRef = _authzClient;
        // Fast path without locking once a client exists; the synchronized block re-checks so only
        // one thread runs connect().
        if (localAuthzClientRef == null) {
            // _authzClient was not initialized yet; only one thread at a time may create it.
            synchronized (this) {
                localAuthzClientRef = _authzClient;
                if (localAuthzClientRef == null) {
                    // check if already some other thread has initialized 
                    // this value again once we get the lock on object
                    _authzClient = localAuthzClientRef = connect();
                }
            }
        }
        return _authzClient;
    }

    /**
     * Shuts down the authz client, then logs out and closes the provider client. The finally block
     * clears all state even on failure, so the next getAuthzClient connects afresh. Holding
     * _authzSessionLock keeps a concurrent retryLogin from running mid-close.
     */
    public void close() {
        try {
            _authzSessionLock.lock();
            if (_authzClient != null) {
                _authzClient.shutDown();
            }
            if (_client != null) {
                _client.getAuthenticationManager().logout();
                _client.close();
                _log.info("Closed AuthzClient successfully");
            }
        } catch (Exception ex) {
            _log.warn("Error while logging out of authz", ex);
        } finally {
            _authzClient = null;
            _client = null;
            _authzClientSessionEstablished = false;
            _authzSessionLock.unlock();
        }
    }

    /**
     * Method invoked when need to re-login using solution user SAML token.
     * 
     * @param providerClient - discrete connection to an endpoint.
     */
    private void retryLogin(Client providerClient) {

        assert providerClient != null;

        try {
            _authzSessionLock.lock();
            if (_authzClientSessionEstablished) { // check if already some other thread has
            	// initialized this value again once we get the lock on object 
                _log.debug("Some other thread already established Authz session. "
                        + "so reuse");
                return;
            }
            QueryAuthenticationManager queryAuthenticationManager = providerClient.getAuthenticationManager();
            _log.info("AuthzClient session not authenticated, performing loginBySamlToken");
            SamlToken solutionUserToken = getSamlTokenForSolution();
            // Proves possession with the same machine private key whose certificate was bound into
            // the token.
            queryAuthenticationManager.loginBySamlToken(solutionUserToken, ServiceUtil.getPrivateKey("machine"));
            _authzClientSessionEstablished = true;
            _log.info("AuthzClient session authenticated successfully");
        } catch (Exception ex) {
            // Failure is only logged. The flag stays false, so the next login callback tries
            // again.
            _authzClientSessionEstablished = false;
            _log.error("AuthzClient session authentication failed with ", ex);
        } finally {
            _authzSessionLock.unlock();
        }
    }

}
