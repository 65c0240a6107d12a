/*
 * Builds and tears down the parts of tenant data source caching. A loading cache creates each
 * tenant's source through DataSourceLoader and expires it after a period without access. A second
 * cache closes each source when its entry expires or is removed. The housekeeping work runs on a
 * scheduled executor with daemon threads. isDataSourcePropsChanged compares a cached source's
 * properties with freshly read ones under a temporarily set tenant context, and the shutdown
 * helper stops the executor with a bounded wait.
 */
package org.jalrenor.storage.multitenant;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.sysconf.TenantAwareSysconfig;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.JFrogDataSource;

@UtilityClass
@Slf4j
public class DataSourceUtils {

    public static LoadingCache<String, TenantDataSourceWrapper> createDataSourceCache(
            TenantAwareSysconfig sysConfig,
            String serviceName,
            Function<DbProperties, JFrogDataSource> tenantDataSourceSupplier,
            ScheduledThreadPoolExecutor executorService,
            long cacheExpiry,
            long maxCacheSize,
            Consumer<RemovalNotification<String, TenantDataSourceWrapper>> removalNotificationConsumer
    ) {
        // cacheExpiry is in seconds and counts from the last read or write of an entry. Every
        // removal, whether by expiry, size or invalidation, goes to removalNotificationConsumer,
        // which decides what happens to the source.
        return CacheBuilder.newBuilder()
                .expireAfterAccess(Duration.ofSeconds(cacheExpiry))
                .maximumSize(maxCacheSize)
                .removalListener(removalNotificationConsumer::accept)
                .build(new DataSourceLoader(sysConfig, serviceName, tenantDataSourceSupplier, executorService));
    }

    public static Cache<String, TenantDataSourceWrapper> createExpiredDataSourceCache(long maxCacheSize, long expiryGracePeriodSeconds) {
        // Entries expire expiryGracePeriodSeconds after insertion whether or not they are used.
        // The listener closes the source on every removal cause, including size eviction and
        // explicit invalidation.
        return CacheBuilder.newBuilder()
                .maximumSize(maxCacheSize)
                .expireAfterWrite(Duration.ofSeconds(expiryGracePeriodSeconds))
                .removalListener(entry -> {
                    log.info("Closing expired Datasource for TenantId {}, {} ", entry.getKey(), entry.getCause());
                    closeDataSource((String) entry.getKey(), (TenantDataSourceWrapper) entry.getValue());
                })
                .build();
    }

    public ScheduledThreadPoolExecutor createExecutorService(int minPoolSize) {
        DefaultThreadFactory threadFactory = new DefaultThreadFactory("TenantAwareDataSource-Housekeeping");
        // DiscardPolicy drops rejected tasks without an exception, for example tasks submitted
        // after shutdown.
        var executor = new ScheduledThreadPoolExecutor(
                minPoolSize, threadFactory, new ThreadPoolExecutor.DiscardPolicy());
        // After shutdown, queued delayed and periodic tasks are dropped rather than run. Cancelled
        // tasks leave the queue at once instead of waiting out their delay.
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    public boolean isDataSourcePropsChanged(
            TenantRegistryService tenantRegistryService,
            TenantContextService tenantContextService,
            TenantAwareSysconfig sysconfig,
            String serviceName,
            String tenantId,
            TenantDataSourceWrapper dataSourceWrapper,
            ScheduledThreadPoolExecutor executorService
    ) {
        try {
            // set the tenant context before fetching the new tenant properties
            TenantContext context = tenantRegistryService.getTenantContext(tenantId);
            tenantContextService.setTenantContext(context);
            TenantAwareDbProperties newProps = TenantAwareDbProperties.newInstance(sysconfig, serviceName, tenantId, executorService);
            // Only a detected change returns true. The finally block still clears the tenant
            // context first, so the thread never keeps this tenant's context.
            if (dataSourceWrapper.props().isChanged(newProps)) {
                return true;
            }
        } catch (TenantRegistryException e) {
            // A failed tenant lookup is treated as no change.
            log.warn("Error getting tenant context for tenant '{}'", tenantId, e);
            return false;
        } finally {
            tenantContextService.clearTenantContext();
        }
        log.debug("Skipping datasource invalidation for tenant '{}'. No changes detected", tenantId);
        return false;
    }

    /**
     * A null wrapper is ignored and a close failure is only logged, so the expired-cache removal
     * listener doesn't throw from here.
     */
    public void closeDataSource(String tenantId, TenantDataSourceWrapper dataSourceWrapper) {
        if (dataSourceWrapper != null) {
            try {
                dataSourceWrapper.close();
            } catch (IOException e) {
                log.warn("Failed to close datasource for TenantId {}", tenantId, e);
            }
        }
    }

    public void shutdownExecutorServiceAndAwaitTermination(ScheduledThreadPoolExecutor executorService) {
        if (executorService == null) {
            return;
        }
        log.info("Shutting down scheduled executor service");
        executorService.shutdown();
        try {
            // Waits at most one second before forcing shutdown. The tasks returned by shutdownNow
            // never started, and each is logged.
            if (!executorService.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                log.warn("Scheduled executor service did not terminate in the specified time, calling shutdownNow");
                List<Runnable> runnables = executorService.shutdownNow();
                for (Runnable r : runnables) {
                    log.warn("Housekeeping task was not completed: {}", r);
                }
            }
        } catch (InterruptedException e) {
            log.warn("Error shutting down scheduled executor service, calling shutdownNow", e);
            executorService.shutdownNow();
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // up the stack can still see it.
            Thread.currentThread().interrupt();
        }
    }

    public static final class DefaultThreadFactory implements ThreadFactory {
        private final String threadName;

        public DefaultThreadFactory(String threadName) {
            this.threadName = threadName;
        }

        @Override
        public Thread newThread(@NotNull Runnable r) {
            Thread thread = new Thread(r, threadName);
            // Daemon threads don't keep the JVM alive. Every thread from this factory gets the
            // same name.
            thread.setDaemon(true);
            return thread;
        }
    }
}
