/*
 * Stand-in: a small working replacement of the maker's multi-tenant infrastructure library
 * (com.jalrenor.commons.multitenantinfra), written from its callers in this project. Not the maker's code.
 */
package com.jalrenor.commons.multitenantinfra.context;

import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

/**
 * The tenant the current thread works for.
 */
public class TenantContextService {

    private final ThreadLocal<TenantContext> current = new ThreadLocal<>();

    public void setTenantContext(TenantContext tenantContext) {
        current.set(tenantContext);
    }

    /**
     * @throws TenantRegistryException when the thread has no tenant
     */
    public TenantContext getTenantContext() throws TenantRegistryException {
        TenantContext tenantContext = current.get();
        if (tenantContext == null) {
            throw new TenantRegistryException("No tenant context is set for this thread");
        }
        return tenantContext;
    }

    public void clearTenantContext() {
        current.remove();
    }
}
