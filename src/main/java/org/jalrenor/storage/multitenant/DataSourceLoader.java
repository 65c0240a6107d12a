/*
 * Builds one tenant's data source the first time a Guava LoadingCache asks for that tenant id. It
 * reads the tenant's database properties from the tenant-aware sysconfig and creates the source
 * through the supplied factory. It then opens and closes one connection as a health probe. Only
 * after that does it return a wrapper that pairs the source with the properties it was built from.
 */
package org.jalrenor.storage.multitenant;

import com.google.common.cache.CacheLoader;
import com.jalrenor.commons.multitenantinfra.sysconf.TenantAwareSysconfig;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.StorageException;

@Slf4j
public class DataSourceLoader extends CacheLoader<String, TenantDataSourceWrapper> {
    private final TenantAwareSysconfig sysConfig;
    private final Function<DbProperties, JFrogDataSource> tenantDataSourceSupplier;
    private final ScheduledExecutorService executorService;
    private final String serviceName;

    public DataSourceLoader(
            TenantAwareSysconfig sysConfig,
            String serviceName,
            Function<DbProperties, JFrogDataSource> tenantDataSourceSupplier,
            ScheduledExecutorService executorService
    ) {
        this.sysConfig = sysConfig;
        this.serviceName = serviceName;
        this.tenantDataSourceSupplier = tenantDataSourceSupplier;
        this.executorService = executorService;
    }

    @NonNull
    @Override
    public TenantDataSourceWrapper load(@NonNull String key) {
        log.info("Creating Datasource for TenantId {}", key);
        TenantAwareDbProperties props = TenantAwareDbProperties.newInstance(sysConfig, serviceName, key, executorService);
        JFrogDataSource tenantDataSource = tenantDataSourceSupplier.apply(props);

        // attempt to get a connection to verify the datasource is healthy
        try (Connection ignored = tenantDataSource.getConnection()) {
            /* do nothing */
        } catch (SQLException e) {
            log.debug("DataSource is not healthy", e);
            try {
                // The unhealthy source is closed before failing because the cache won't store it.
                // A close failure is only logged, so the caller sees the original SQLException.
                tenantDataSource.close();
            } catch (IOException ex) {
                log.debug("Failed to close unhealthy datasource", ex);
            }
            // Guava stores nothing for a failed load, so the next lookup for this tenant repeats
            // the whole build.
            throw new StorageException(String.format("DataSource for tenant: %s is not healthy.", key), e);
        }

        return new TenantDataSourceWrapper(tenantDataSource, props);
    }
}
