/*
 * Stand-in: a small working replacement of the maker's multi-tenant infrastructure library
 * (com.jalrenor.commons.multitenantinfra), written from its callers in this project. Not the maker's code.
 */
package com.jalrenor.commons.multitenantinfra.context;

import java.util.Map;

/**
 * A tenant: its id and its system configuration keys (such as {@code <service>.database.url}).
 */
public class TenantContext {

    private final String id;
    private final Map<String, String> config;

    public TenantContext(String id, Map<String, String> config) {
        this.id = id;
        this.config = Map.copyOf(config);
    }

    public String getId() {
        return id;
    }

    public Map<String, String> getConfig() {
        return config;
    }

    @Override
    public String toString() {
        return "TenantContext{id='" + id + "'}";
    }
}
