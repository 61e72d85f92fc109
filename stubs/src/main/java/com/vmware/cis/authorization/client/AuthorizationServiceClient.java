/*
 * Stand-in for the authorization service client. It answers only within an authenticated session
 * of its provider client, and reads the global privileges from the file that the system property
 * authz.privileges names: lines "principal=Priv1,Priv2", a principal being a user or a group.
 */
package com.vmware.cis.authorization.client;

import com.vmware.cis.authorization.client.exception.AuthorizationClientException;
import com.vmware.vim.query.client.provider.ProviderClient;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class AuthorizationServiceClient {
    private final ProviderClient client;

    public AuthorizationServiceClient(ProviderClient client) {
        this.client = client;
    }

    public void init() throws AuthorizationClientException {
        client.ensureSession();
    }

    public void shutDown() {
    }

    /**
     * True when the user, or one of its groups, holds all of the privileges.
     */
    public boolean hasGlobalPrivileges(String userName, Set<String> groups, Set<String> privileges)
            throws AuthorizationClientException {
        client.ensureSession();
        Properties granted = new Properties();
        String file = System.getProperty("authz.privileges", "/var/lib/vmware-certificateauthority/privileges");
        try (Reader in = Files.newBufferedReader(Paths.get(file))) {
            granted.load(in);
        } catch (Exception e) {
            throw new AuthorizationClientException("Unable to read the privileges file " + file + ": " + e.getMessage());
        }
        Set<String> principals = new HashSet<>(groups);
        principals.add(userName);
        for (String principal : principals) {
            String held = granted.getProperty(principal);
            if (held != null && new HashSet<>(Arrays.asList(held.trim().split("\\s*,\\s*"))).containsAll(privileges)) {
                return true;
            }
        }
        return false;
    }
}
