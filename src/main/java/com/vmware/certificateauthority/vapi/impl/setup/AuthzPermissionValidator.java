/*
 * Decides vAPI authorization by gathering every privilege named in the resource map and asking the
 * authorization service whether the user or its groups hold any one of them globally. The service
 * client comes lazily from AuthzServiceUtil on the first validate call, so setAuthzServiceUtil
 * must be called before then. A JVM shutdown hook closes the service connection through the same
 * util.
 */
package com.vmware.certificateauthority.vapi.impl.setup;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.cis.authorization.client.exception.AuthorizationClientException;
import com.vmware.vapi.authz.PermissionValidator;
import com.vmware.vapi.authz.ResourceIdentifier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthzPermissionValidator implements PermissionValidator {
    private static final Log _log = LogFactory.getLog(AuthzPermissionValidator.class);
    private AuthorizationServiceClient _authzClient;
    private AuthzServiceUtil _authzServiceUtil;
    private String operationInformation = "User %s invoked API %s";

    public AuthzPermissionValidator() {
        // The hook closes only when validate has obtained a client, and any error during close is
        // logged rather than thrown.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                _log.info("Shutting down authz client connection");
                try {
                    if (_authzClient != null) {
                        _authzServiceUtil.close();
                    }
                } catch (Exception e) {
                    _log.error("stop: failed to properly shutdown authz client ", e);
                }
            }
        });
    }

    public void setAuthzServiceUtil(AuthzServiceUtil authzUtil) {
        this._authzServiceUtil = authzUtil;
    }

    /*
     * Grants access if the user holds any one of the requested privileges globally.
     */
    public boolean validate(String userName, Set<String> groups,
            Map<ResourceIdentifier, Set<String>> resourceMap) {
        // Stays empty in the log line when no key is an operation; with several operation keys,
        // the last one iterated wins.
        String operation = "";

        List<String> privs = new ArrayList<String>();

        // Privileges from all resources go into one list, and duplicates are kept, so the same
        // privilege can be checked twice.
        for (Map.Entry<ResourceIdentifier, Set<String>> entry : resourceMap.entrySet()) {
            privs.addAll(entry.getValue());
            ResourceIdentifier id = entry.getKey();
            if (id.isOperation()) {
                operation = id.getId();
            }
        }
        _log.info(String.format(operationInformation, userName, operation));

        // A failed lookup denies access and leaves the client null, so the next call tries again.
        if (_authzClient == null) {
            try {
                _authzClient = _authzServiceUtil.getAuthzClient();
            } catch (Exception e) {
                _log.error("Unable to reach Authz Service to validate permissions", e);
                return false;
            }
        }

        try {
            // One service call per privilege: for [A, B], A false then B true returns true after
            // two calls. An empty map makes no calls and returns false.
            for (String priv : privs) {
                Set<String> privSet = new HashSet<String>();
                privSet.add(priv);
                if (_authzClient.hasGlobalPrivileges(userName, groups, privSet)) {
                    return true;
                }
            }
        } catch (AuthorizationClientException e) {
            // A service error denies the whole request, even if a privilege not yet checked would
            // have passed.
            _log.error("Unable to reach Authz Service to validate permissions", e);
            return false;
        }
        return false;
    }
}
