/*
 * Stand-in: a small working replacement of the maker's multi-tenant infrastructure library
 * (com.jalrenor.commons.multitenantinfra), written from its callers in this project. Not the maker's code.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import java.util.Set;

public final class TenantRegistryUtils {

    private TenantRegistryUtils() {
    }

    /**
     * @return the keys a tenant needs for a database of the service
     */
    public static Set<String> getDatabaseMandatoryKeys(String service) {
        return Set.of(service + ".database.url", service + ".database.username", service + ".database.password");
    }
}
