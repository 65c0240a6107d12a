/*
 * Collects per-query and connection timings for one data source in a Codahale MetricRegistry. Each
 * distinct SQL text maps to one MetricSqlQuery in a size-bounded Guava cache. Each entry owns a
 * registry timer named "query." plus that text, and evicting the entry removes its timer through
 * the removal listener. MetricsDataSource reads the enabled flag to decide whether to collect.
 * reset clears the counter, every registry metric and the cache together, and restarts the trace
 * clock.
 */
package org.jalrenor.storage.metric;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Optional;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.metric.report.DatabaseMetricsReporter;

@Slf4j
public class DatabaseMetrics {
    static final String QUERY_METRICS_PREFIX = "query.";
    static final int DEFAULT_MAX_QUERIES_TO_TRACK = 1000;
    @Getter
    private volatile boolean enabled = true;
    @Getter
    private long traceStartTime;
    private final LongAdder queriesCount = new LongAdder();
    private final MetricRegistry metrics = new MetricRegistry();
    private final Cache<String, MetricSqlQuery> queries;

    public DatabaseMetrics() {
        this(DEFAULT_MAX_QUERIES_TO_TRACK);
    }

    public DatabaseMetrics(int maxTrackedQueries) {
        traceStartTime = System.currentTimeMillis();
        // When more than maxTrackedQueries distinct SQL texts are cached, Guava evicts one and the
        // listener drops its timer, which keeps the registry in step with the cache.
        queries = CacheBuilder.newBuilder()
                .maximumSize(maxTrackedQueries)
                .concurrencyLevel(8)
                .removalListener(notification -> metrics.remove(queryName((SqlQuery) notification.getValue())))
                .build();
    }

    public void reset() {
        log.debug("Resetting database metrics");
        queriesCount.reset();
        // Removing every name also drops the connections timer; connections() recreates it on next
        // use because MetricRegistry.timer gets or adds.
        metrics.getNames().forEach(metrics::remove);
        // invalidateAll fires the removal listener for each entry, whose timers were already
        // removed just above.
        queries.invalidateAll();
        traceStartTime = System.currentTimeMillis();
    }

    public void enableMetrics() {
        reset();
        this.enabled = true;
    }

    public void disableMetrics() {
        // The flag is cleared before reset, so from this point MetricsDataSource stops wrapping
        // new connections.
        this.enabled = false;
        reset();
    }

    public long getQueriesCount() {
        return queriesCount.longValue();
    }

    public void incrementQueryCount() {
        queriesCount.increment();
    }

    public MetricRegistry getMetricsRegistry() {
        return metrics;
    }

    public MetricSqlQuery getOrCreateQuery(SqlQuery sql) {
        // computeIfAbsent runs the factory only for unseen SQL text, so callers with the same text
        // share one MetricSqlQuery and one timer.
        return queries.asMap().computeIfAbsent(
                sql.getSql(), s -> new MetricSqlQuery(sql, this, metrics.timer(queryName(sql))));
    }

    public Optional<MetricSqlQuery> getQueryIfExists(@Nonnull SqlQuery query) {
        return Optional.ofNullable(queries.getIfPresent(query.getSql()));
    }

    public Timer connections() {
        return metrics.timer(MetricRegistry.name(MetricsDataSource.class, "connections"));
    }

    public SortedMap<String, Timer> queries() {
        // The "query." prefix keeps the connections timer, which is named after MetricsDataSource,
        // out of this map.
        return metrics.getTimers((name, metric) -> name.startsWith(QUERY_METRICS_PREFIX));
    }

    public SortedSet<MetricSqlQuery> topQueriesByTotalExecutions() {
        // Builds a new set of the cached queries with the highest execution count first; the
        // MetricSqlQuery objects in it are the cached ones.
        TreeSet<MetricSqlQuery> topQueries = new TreeSet<>(MetricSqlQuery.COMPARATOR_BY_TOTAL_EXECUTIONS.reversed());
        topQueries.addAll(queries.asMap().values());
        return topQueries;
    }

    public SortedSet<MetricSqlQuery> topQueriesByTotalTime() {
        TreeSet<MetricSqlQuery> topQueries = new TreeSet<>(MetricSqlQuery.COMPARATOR_BY_TOTAL_TIME.reversed());
        topQueries.addAll(queries.asMap().values());
        return topQueries;
    }

    public String textReport() {
        return new DatabaseMetricsReporter().textReport(this);
    }

    private String queryName(SqlQuery sql) {
        return MetricRegistry.name(QUERY_METRICS_PREFIX + sql.getSql());
    }
}
