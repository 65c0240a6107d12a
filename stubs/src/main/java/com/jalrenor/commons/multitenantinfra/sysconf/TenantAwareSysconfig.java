/*
 * Stand-in: a small working replacement of the maker's multi-tenant infrastructure library
 * (com.jalrenor.commons.multitenantinfra), written from its callers in this project. Not the maker's code.
 */
package com.jalrenor.commons.multitenantinfra.sysconf;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.sysconf.SysConfig;

import java.util.Set;

/**
 * System configuration where the current thread's tenant values come first.
 */
public class TenantAwareSysconfig extends SysConfig {

    private final TenantContextService tenantContextService;

    protected TenantAwareSysconfig(Builder builder) {
        super(builder);
        this.tenantContextService = builder.tenantContextService;
    }

    @Override
    public String get(String key) {
        TenantContext tenant = currentTenant();
        String value = tenant == null ? null : tenant.getConfig().get(key);
        return value != null ? value : super.get(key);
    }

    @Override
    public Set<String> getKeys() {
        Set<String> keys = super.getKeys();
        TenantContext tenant = currentTenant();
        if (tenant != null) {
            keys.addAll(tenant.getConfig().keySet());
        }
        return keys;
    }

    private TenantContext currentTenant() {
        try {
            return tenantContextService == null ? null : tenantContextService.getTenantContext();
        } catch (TenantRegistryException e) {
            return null;
        }
    }

    public static class Builder extends SysConfig.Builder {
        private TenantContextService tenantContextService;

        public Builder withTenantContextService(TenantContextService tenantContextService) {
            this.tenantContextService = tenantContextService;
            return this;
        }

        @Override
        public TenantAwareSysconfig build() {
            return new TenantAwareSysconfig(this);
        }
    }
}
