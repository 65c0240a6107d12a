/*
 * Builds per-tenant PostgreSQL database settings on top of DbProperties. It fixes the driver, the
 * database type and the default pool limits, and tags the pool name with the tenant id. Instances
 * come only from newInstance, whose Lombok @NonNull checks reject null arguments before the
 * private constructor runs. isChanged compares the inherited props of two instances so a caller
 * can tell whether a tenant's data source needs rebuilding.
 */
package org.jalrenor.storage.multitenant;

import com.jalrenor.commons.multitenantinfra.sysconf.TenantAwareSysconfig;

import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

import lombok.NonNull;

import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.DbType;

/**
 * MultiTenant additions to DbProperties.
 */
public class TenantAwareDbProperties extends DbProperties {
    private static final int DEFAULT_MAX_ACTIVE_CONNECTIONS = 20;
    private static final int DEFAULT_MAX_IDLE_CONNECTIONS = 1;
    private static final String DRIVER_CLASS = "org.postgresql.Driver";
    private final String tenantId;
    private final ScheduledExecutorService executorService;

    private TenantAwareDbProperties(
            TenantAwareSysconfig sysConfig,
            String servicePrefix,
            @NonNull String tenantId,
            @NonNull ScheduledExecutorService executorService
    ) {
        // The log location is the absolute home path, then "/", then servicePrefix, then "log".
        // For example, home /opt/app with prefix "svc." gives /opt/app/svc.log.
        super(
                sysConfig,
                sysConfig.getHomeDir().toAbsolutePath().toString(),
                sysConfig.getHomeDir().toAbsolutePath() + "/" + servicePrefix + "log",
                servicePrefix
        );
        this.tenantId = tenantId;
        this.executorService = executorService;
    }

    public static TenantAwareDbProperties newInstance(
            @NonNull TenantAwareSysconfig sysConfig,
            @NonNull String servicePrefix,
            @NonNull String tenantId,
            @NonNull ScheduledExecutorService executorService
    ) {
        return new TenantAwareDbProperties(
                sysConfig,
                servicePrefix,
                tenantId,
                executorService
        );
    }

    @Override
    protected int getDefaultMaxActiveConnections() {
        return DEFAULT_MAX_ACTIVE_CONNECTIONS;
    }

    @Override
    protected int getDefaultMaxIdleConnections() {
        return DEFAULT_MAX_IDLE_CONNECTIONS;
    }

    @Override
    public String getDriverClass() {
        return DRIVER_CLASS;
    }

    @Override
    public DbType getDbType() {
        return DbType.POSTGRESQL;
    }

    @Override
    protected Optional<ScheduledExecutorService> getScheduledExecutorService() {
        // Never empty, because the constructor rejects a null executor.
        return Optional.of(executorService);
    }

    @Override
    protected Optional<String> getPoolNameSuffix() {
        // Using the tenant id as the suffix gives each tenant's pool its own name.
        return Optional.of(tenantId);
    }

    public boolean isChanged(TenantAwareDbProperties newProps) {
        // Any difference between the two props objects counts as a change. newProps must not be
        // null.
        return !this.props.equals(newProps.props);
    }
}
