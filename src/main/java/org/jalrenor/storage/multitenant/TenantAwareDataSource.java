package org.jalrenor.storage.multitenant;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.sysconf.TenantAwareSysconfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.StorageException;
import org.jalrenor.storage.metric.MetricSqlQuery;

/**
 * MultiTenant additions to DataSource.
 */
@Slf4j
public class TenantAwareDataSource implements JFrogDataSource {
    private static final String NO_TENANT_CONTEXT_PROVIDED = "No Tenant context provided";

    /**
     * Live per-tenant data sources keyed by tenant id; entries removed from here pass through
     * handleDataSourceRemoval, so they are either closed or parked in expiredDataSourcesCache.
     */
    private final LoadingCache<String, TenantDataSourceWrapper> dataSourcesCache;
    /**
     * Holds data sources that left the live cache while still in use, so open connections are not
     * cut; entries stay here for the grace period before closing.
     */
    private final Cache<String, TenantDataSourceWrapper> expiredDataSourcesCache;
    private final TenantContextService tenantContextService;
    private static final long MIN_EXPIRY_SECS = Duration.ofHours(1).toSeconds();
    private static final long EXPIRY_GRACE_PERIOD_SECS = Duration.ofMinutes(2).toSeconds();
    private static final String DEFAULT_NAME = "DEFAULT";
    private final ScheduledThreadPoolExecutor executorService;
    private static final int DEFAULT_EXECUTOR_MIN_POOL_SIZE = 2;
    private static final int DATASOURCE_PRIORITY = 20;
    private final TenantRegistryService tenantRegistryService;
    private final TenantAwareSysconfig sysconfig;
    private final String serviceName;


    /**
     * Creates a new instance of the TenantAwareDataSource class.
     *
     * @param name                       The name used to register for tenant change and deletion events.
     * @param tenantAwareSysconfig       The tenant-aware system configuration.
     * @param tenantContextService       The tenant context service.
     * @param tenantRegistryService      The tenant registry service.
     * @param serviceName                The name of the service.
     * @param tenantDataSourceSupplier   The function to create a tenant-specific data source.
     */
    public TenantAwareDataSource(
        String name, TenantAwareSysconfig tenantAwareSysconfig, TenantContextService tenantContextService,
        TenantRegistryService tenantRegistryService, String serviceName,
        Function<DbProperties, JFrogDataSource> tenantDataSourceSupplier
    ) {
        // Defaults: one hour cache expiry, no practical size limit (Integer.MAX_VALUE), two
        // housekeeping threads and a two minute grace period for busy expired sources.
        this(
            name,
            tenantAwareSysconfig,
            tenantContextService,
            tenantRegistryService,
            serviceName,
            tenantDataSourceSupplier,
            MIN_EXPIRY_SECS,
            Integer.MAX_VALUE,
            DEFAULT_EXECUTOR_MIN_POOL_SIZE,
            EXPIRY_GRACE_PERIOD_SECS
        );
    }
    /**
     * Same as the named constructor but registers its listeners under DEFAULT_NAME, so two
     * instances built this way share one listener name.
     */
    public TenantAwareDataSource(
        TenantAwareSysconfig tenantAwareSysconfig, TenantContextService tenantContextService,
        TenantRegistryService tenantRegistryService, String serviceName,
        Function<DbProperties, JFrogDataSource> tenantDataSourceSupplier
    ) {
        this(
            DEFAULT_NAME,
            tenantAwareSysconfig,
            tenantContextService,
            tenantRegistryService,
            serviceName,
            tenantDataSourceSupplier,
            MIN_EXPIRY_SECS,
            Integer.MAX_VALUE,
            DEFAULT_EXECUTOR_MIN_POOL_SIZE,
            EXPIRY_GRACE_PERIOD_SECS
        );
    }

    /**
     * Creates a new instance of the TenantAwareDataSource class with customizable cache expiry, maximum cache size, and executor service minimum pool size.
     *
     * @param name                         The name used to register for tenant change and deletion events.
     * @param tenantAwareSysconfig         The tenant-aware system configuration.
     * @param tenantContextService         The tenant context service.
     * @param tenantRegistryService        The tenant registry service.
     * @param serviceName                  The name of the service.
     * @param tenantDataSourceSupplier     The function to create a tenant-specific data source.
     * @param cacheExpiry                  The duration to cache data sources before they expire.
     * @param maxCacheSize                 The maximum number of data sources to cache.
     * @param executorServiceMinPoolSize   The minimum number of threads in the executor service.
     * @param expiryGracePeriodSeconds     How long expired data sources still in use are kept before closing.
     */
    public TenantAwareDataSource(
        String name, TenantAwareSysconfig tenantAwareSysconfig, TenantContextService tenantContextService,
        TenantRegistryService tenantRegistryService, String serviceName,
        Function<DbProperties, JFrogDataSource> tenantDataSourceSupplier, long cacheExpiry,
        long maxCacheSize, int executorServiceMinPoolSize, long expiryGracePeriodSeconds
    ) {
        this.serviceName = serviceName;
        this.sysconfig = tenantAwareSysconfig;
        this.tenantContextService = tenantContextService;
        this.tenantRegistryService = tenantRegistryService;
        // The executor must exist before the caches, because the live cache loader receives it and
        // hands it to each tenant's properties.
        this.executorService = DataSourceUtils.createExecutorService(executorServiceMinPoolSize);
        // Built before the live cache, because the removal listener passed below puts busy entries
        // into it.
        this.expiredDataSourcesCache = DataSourceUtils.createExpiredDataSourceCache(maxCacheSize, expiryGracePeriodSeconds);
        this.dataSourcesCache = DataSourceUtils.createDataSourceCache(
            sysconfig,
            serviceName,
            tenantDataSourceSupplier,
            executorService,
            cacheExpiry,
            maxCacheSize,
            this::handleDataSourceRemoval);

        // Only changes to keys under "<serviceName>.database." trigger onTenantChange, so other
        // tenant config edits leave pools untouched.
        tenantRegistryService.registerForTenantChanged(
                MessageFormat.format("TENANT_AWARE_DATASOURCE_{0}", name),
                this::onTenantChange,
                Set.of(MessageFormat.format("{0}.database.", serviceName)),
                DATASOURCE_PRIORITY);
        tenantRegistryService.registerForTenantDeleted(
                MessageFormat.format("TENANT_AWARE_DATASOURCE_{0}", name),
                this::onTenantDeleted,
                DATASOURCE_PRIORITY);
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getCurrentTenantDataSource().getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return getCurrentTenantDataSource().getConnection(username, password);
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return getCurrentTenantDataSource().getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        getCurrentTenantDataSource().setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        getCurrentTenantDataSource().setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return getCurrentTenantDataSource().getLoginTimeout();
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return getCurrentTenantDataSource().getParentLogger();
    }

    @Override
    public void close() throws IOException {
        // Invalidate then cleanUp forces removal listeners to run now; live entries still in use
        // move into the expired cache, which is why it is cleared after the live one.
        dataSourcesCache.invalidateAll();
        dataSourcesCache.cleanUp();
        expiredDataSourcesCache.invalidateAll();
        expiredDataSourcesCache.cleanUp();
        try {
            // Shutdown failures are only logged so close() always completes once the caches are
            // emptied.
            DataSourceUtils.shutdownExecutorServiceAndAwaitTermination(executorService);
        } catch (Exception e) {
            log.warn("Error shutting down ScheduledExecutorService", e);
        }
    }

    @Override
    public String getPoolName() {
        // getPoolName cannot throw SQLException, so a missing tenant context surfaces as an
        // unchecked StorageException.
        try {
            return getCurrentTenantDataSource().getPoolName();
        } catch (SQLFeatureNotSupportedException e) {
            throw new StorageException(NO_TENANT_CONTEXT_PROVIDED, e);
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Checks this wrapper first so callers can reach TenantAwareDataSource itself; otherwise
        // unwrapping is delegated to the current tenant's source.
        if (iface.isInstance(this)) {
            return (T) this;
        }
        return getCurrentTenantDataSource().unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || getCurrentTenantDataSource().isWrapperFor(iface);
    }

    /**
     * Handle the removal of a data source from the cache.
     * If the data source is in use, it will be moved to the expired data sources cache.
     * Otherwise, the data source will be closed.
     *
     * @param entry The removal notification containing the tenant ID and the data source wrapper.
     */
    private void handleDataSourceRemoval(RemovalNotification<String, TenantDataSourceWrapper> entry) {
        // A source is kept alive only when key, wrapper and inner data source are all present and
        // it reports active use; anything else, including null parts, goes straight to closing.
        if (entry.getKey() != null && entry.getValue() != null &&
            entry.getValue().dataSource() != null &&
            DataSourceMetricUtils.isDataSourceInUse(entry.getKey(), entry.getValue())
        ) {
            expiredDataSourcesCache.put(entry.getKey(), entry.getValue());
        } else {
            DataSourceUtils.closeDataSource(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Handle tenant changes.
     * Invalidate the cache if the data source properties have changed.
     * This is done to ensure that the data source is recreated with the new properties.
     * @param tenantId the ID of the tenant whose data source properties have changed
     */
    private void onTenantChange(String tenantId) {
        // Only a tenant already cached is compared; an uncached tenant will load fresh properties
        // on first use anyway.
        TenantDataSourceWrapper dataSourceWrapper = dataSourcesCache.getIfPresent(tenantId);
        if (dataSourceWrapper != null &&
            DataSourceUtils.isDataSourcePropsChanged(
                tenantRegistryService, tenantContextService, sysconfig, serviceName,
                tenantId, dataSourceWrapper, executorService)
        ) {
            // Invalidating routes the old source through handleDataSourceRemoval, so busy pools
            // move to the expired cache rather than being closed mid-query.
            dataSourcesCache.invalidate(tenantId);
        }
        // cleanUp runs pending evictions and removal listeners now instead of waiting for later
        // cache access.
        dataSourcesCache.cleanUp();
        expiredDataSourcesCache.cleanUp();
    }

    private void onTenantDeleted(String tenantId) {
        // A deleted tenant is dropped from both caches; an entry still in use is moved from the
        // live cache into the expired one, and is then invalidated there too.
        dataSourcesCache.invalidate(tenantId);
        dataSourcesCache.cleanUp();
        expiredDataSourcesCache.invalidate(tenantId);
        expiredDataSourcesCache.cleanUp();
    }

    public Map<String, SortedSet<MetricSqlQuery>> getSlowQueriesForAllDataSources() {
        return DataSourceMetricUtils.getSlowQueriesMetrics(dataSourcesCache.asMap());
    }

    public Map<String, DataSourceMetricUtils.DataSourcePoolMetrics> getDataSourceMetrics() {
        log.debug("DataSource cache size {}", dataSourcesCache.size());
        return DataSourceMetricUtils.getAllDataSourceMetrics(dataSourcesCache.asMap());
    }

    public Map<ExecutorMetric, Long> getHouseKeepingMetrics() {
        return DataSourceMetricUtils.getExecutorServiceMetrics(executorService);
    }

    public Set<String> getActiveTenants() {
        // Copies the key set so callers get a snapshot that later cache changes do not affect.
        return new HashSet<>(dataSourcesCache.asMap().keySet());
    }

    /**
     * Get the current tenant's data source.
     * If the data source is not in the cache, it will be created and added to the cache.
     *
     * @return The current tenant's data source.
     * @throws SQLFeatureNotSupportedException If no tenant context is provided or data source cannot be created.
     */
    @VisibleForTesting
    JFrogDataSource getCurrentTenantDataSource() throws SQLFeatureNotSupportedException {
        // Loads and caches the tenant's data source on first request; the cache blocks concurrent
        // loads of the same tenant.
        try {
            TenantContext tenantContext = tenantContextService.getTenantContext();
            return dataSourcesCache.get(tenantContext.getId()).dataSource();
        } catch (TenantRegistryException e) {
            // A missing tenant context is reported as SQLFeatureNotSupportedException because
            // DataSource methods can only throw SQLException types.
            throw new SQLFeatureNotSupportedException(NO_TENANT_CONTEXT_PROVIDED, e);
        } catch (ExecutionException e) {
            throw new SQLFeatureNotSupportedException(e);
        } catch (UncheckedExecutionException e) {
            // StorageException raised by the loader is rethrown unwrapped so callers see the
            // original storage error rather than the cache wrapper.
            if (e.getCause() instanceof StorageException storageException) {
                throw storageException;
            }
            throw e;
        }
    }

    /**
     * Drops the current tenant's data source from the cache; one still in use is closed after the grace period.
     *
     * @throws SQLFeatureNotSupportedException If no tenant context is provided.
     */
    public void closeCurrentTenant() throws SQLFeatureNotSupportedException {
        try {
            dataSourcesCache.invalidate(tenantContextService.getTenantContext().getId());
            dataSourcesCache.cleanUp();
        } catch (TenantRegistryException e) {
            throw new SQLFeatureNotSupportedException(NO_TENANT_CONTEXT_PROVIDED, e);
        }
    }

    public boolean dataSourceExistsInCache(String tenantId) {
        return dataSourcesCache.getIfPresent(tenantId) != null;
    }

    @VisibleForTesting
    LoadingCache<String, TenantDataSourceWrapper> getDataSourcesCache() {
        return dataSourcesCache;
    }
}
