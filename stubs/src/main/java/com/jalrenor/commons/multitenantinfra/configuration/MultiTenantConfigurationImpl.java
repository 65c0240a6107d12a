/*
 * Stand-in: a small working replacement of the maker's multi-tenant infrastructure library
 * (com.jalrenor.commons.multitenantinfra), written from its callers in this project. Not the maker's code.
 */
package com.jalrenor.commons.multitenantinfra.configuration;

import com.jalrenor.sysconf.SysConfig;

import java.util.Arrays;
import java.util.List;

/**
 * Reads {@code shared.multitenancy.enabled}, {@code .cell}, {@code .etcd.endpoints} (comma separated),
 * {@code .etcd.username} and {@code .etcd.password} from the system configuration.
 */
public class MultiTenantConfigurationImpl implements MultiTenantConfiguration {

    private static final String PREFIX = "shared.multitenancy.";

    private final SysConfig sysConfig;
    private final String serviceName;

    public MultiTenantConfigurationImpl(SysConfig sysConfig, String serviceName) {
        this.sysConfig = sysConfig;
        this.serviceName = serviceName;
    }

    @Override
    public boolean getEnabled() {
        return Boolean.parseBoolean(sysConfig.get(PREFIX + "enabled"));
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public String getCell() {
        String cell = sysConfig.get(PREFIX + "cell");
        return cell == null ? "default" : cell;
    }

    @Override
    public List<String> getEtcdEndpoints() {
        String endpoints = sysConfig.get(PREFIX + "etcd.endpoints");
        return endpoints == null ? List.of() : Arrays.asList(endpoints.split("\\s*,\\s*"));
    }

    @Override
    public String getEtcdUsername() {
        return sysConfig.get(PREFIX + "etcd.username");
    }

    @Override
    public String getEtcdPassword() {
        return sysConfig.get(PREFIX + "etcd.password");
    }
}
