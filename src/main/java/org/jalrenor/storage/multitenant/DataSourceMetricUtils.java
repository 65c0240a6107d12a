/*
 * Reads monitoring snapshots of the per-tenant data sources and the housekeeping executor. For
 * each tenant entry it unwraps the data source chain, taking query timings from a
 * MetricsDataSource layer and pool counts from a HikariDataSource. Tenants are skipped where the
 * needed layer is absent or the JDBC unwrap calls throw. isDataSourceInUse reuses the same pool
 * lookup to judge whether a tenant's source has active connections.
 */
package org.jalrenor.storage.multitenant;

import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.sql.DataSource;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.metric.DatabaseMetrics;
import org.jalrenor.storage.metric.MetricSqlQuery;
import org.jalrenor.storage.metric.MetricsDataSource;

@Slf4j
@UtilityClass
public class DataSourceMetricUtils {
    /**
     * Returns only tenants whose source wraps a MetricsDataSource, each mapped to its queries
     * sorted by total time, highest first. A tenant whose unwrap throws is logged and left out.
     */
    public static Map<String, SortedSet<MetricSqlQuery>> getSlowQueriesMetrics(Map<String, TenantDataSourceWrapper> dataSourceMap) {
        Map<String, SortedSet<MetricSqlQuery>> tenantQueries = new HashMap<>();
        for (Map.Entry<String, TenantDataSourceWrapper> entry : dataSourceMap.entrySet()) {
            try {
                if (entry.getValue().dataSource().isWrapperFor(MetricsDataSource.class)) {
                    Optional.ofNullable(entry.getValue().dataSource().unwrap(MetricsDataSource.class))
                            .map(MetricsDataSource::getMetrics)
                            .map(DatabaseMetrics::topQueriesByTotalTime)
                            .ifPresent(queries -> tenantQueries.put(entry.getKey(), queries));
                } else {
                    log.debug("DataSource for '{}' is not a wrapper for the Metrics Datasource", entry.getKey());
                }
            } catch (SQLException e) {
                log.warn("Error using datasource for '{}'", entry.getKey(), e);
            }
        }
        return tenantQueries;
    }

    /**
     * Takes a point-in-time reading of the executor. Only five of the ExecutorMetric keys are
     * filled, and Map.of makes the result immutable.
     */
    public static Map<ExecutorMetric, Long> getExecutorServiceMetrics(ScheduledThreadPoolExecutor executorService) {
        return Map.of(
                ExecutorMetric.TOTAL_TASKS, executorService.getTaskCount(),
                ExecutorMetric.COMPLETED_TASKS, executorService.getCompletedTaskCount(),
                ExecutorMetric.PENDING_TASKS, (long) executorService.getQueue().size(),
                ExecutorMetric.RUNNING_TASKS, (long) executorService.getActiveCount(),
                ExecutorMetric.MAX_CONCURRENT_TASKS, (long) executorService.getLargestPoolSize()
        );
    }


    /**
     * Tenants without a Hikari pool, or whose lookup throws an SQLException, are left out of the
     * map.
     */
    public static Map<String, DataSourcePoolMetrics> getAllDataSourceMetrics(Map<String, TenantDataSourceWrapper> dataSourceMap) {
        Map<String, DataSourcePoolMetrics> connPoolPerTenant = new HashMap<>();
        for (Map.Entry<String, TenantDataSourceWrapper> entry : dataSourceMap.entrySet()) {
            try {
                buildDataSourcePoolMetrics(entry.getKey(), entry.getValue())
                        .ifPresent(m -> connPoolPerTenant.put(entry.getKey(), m));
            } catch (SQLException e) {
                log.warn("Error using datasource for '{}'", entry.getKey(), e);
            }
        }
        return connPoolPerTenant;
    }


    /**
     * Removes the metrics layer first, then asks for the Hikari pool beneath it. The MX bean
     * supplies live counts and the tenant properties supply the configured limits. A null MX bean
     * or a non-Hikari source gives an empty result.
     */
    private static Optional<DataSourcePoolMetrics> buildDataSourcePoolMetrics(String tenantId, TenantDataSourceWrapper wrapper) throws SQLException {
        DataSource dataSource = wrapper.dataSource();

        if (dataSource.isWrapperFor(MetricsDataSource.class)) {
            dataSource = dataSource.unwrap(MetricsDataSource.class);
        }

        if (dataSource.isWrapperFor(HikariDataSource.class)) {
            return Optional.ofNullable(dataSource.unwrap(HikariDataSource.class))
                    .map(HikariDataSource::getHikariPoolMXBean)
                    .map(hikariPoolMXBean -> new DataSourcePoolMetrics(hikariPoolMXBean, wrapper.props()));
        }
        log.info("DataSource for '{}' is not a wrapper for the Hikari Datasource", tenantId);
        return Optional.empty();
    }


    public static boolean isDataSourceInUse(String tenantId, TenantDataSourceWrapper wrapper) {
        // A source whose pool can't be read as Hikari counts as in use, and an SQLException counts
        // as not in use. Example: 0 active connections gives false, and 2 gives true.
        boolean isDataSourceInUse = true;
        try {
            Optional<DataSourcePoolMetrics> metrics = buildDataSourcePoolMetrics(tenantId, wrapper);
            if (metrics.isPresent()) {
                isDataSourceInUse = metrics.get().activeConnection() > 0;
            }
        } catch (SQLException e) {
            isDataSourceInUse = false;
            log.warn("Error getting metrics for tenant '{}'", tenantId, e);
        }
        return isDataSourceInUse;
    }

    /**
     * Live connection counts from Hikari alongside the pool limits configured for the tenant;
     * maxPoolSize comes from getMaxActiveConnections.
     */
    public record DataSourcePoolMetrics(
            int activeConnection,
            int awaitingConnection,
            int totalConnection,
            int idleConnection,
            int maxPoolSize,
            int minIdle
    ) {
        DataSourcePoolMetrics(HikariPoolMXBean hikariPoolMXBean, TenantAwareDbProperties props) {
            this(hikariPoolMXBean.getActiveConnections(),
                    hikariPoolMXBean.getThreadsAwaitingConnection(),
                    hikariPoolMXBean.getTotalConnections(),
                    hikariPoolMXBean.getIdleConnections(),
                    props.getMaxActiveConnections(),
                    props.getMinIdleConnections()
            );
        }
    }
}
