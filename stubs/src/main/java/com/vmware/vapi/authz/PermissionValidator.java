/*
 * Stand-in for the API runtime's authorization check: may this user, with these groups, reach
 * these resources with the privileges they need?
 */
package com.vmware.vapi.authz;

import java.util.Map;
import java.util.Set;

public interface PermissionValidator {
    boolean validate(String userName, Set<String> groups, Map<ResourceIdentifier, Set<String>> resourceMap);
}
