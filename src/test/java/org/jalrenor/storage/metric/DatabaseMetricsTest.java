/*
 * Tests DatabaseMetrics, which registers per-SQL MetricSqlQuery entries through getOrCreateQuery
 * and keeps their timers in its metrics registry. The tests rank those entries by executions or by
 * total time, and check that reset and disableMetrics clear them. Through a MetricsDataSource over
 * mocked JDBC objects, they also check that connections and executions are counted end to end, and
 * that nothing is counted once metrics are disabled.
 */
package org.jalrenor.storage.metric;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

public class DatabaseMetricsTest {

    @Test
    void defaultConstruction() {
        DatabaseMetrics metrics = new DatabaseMetrics();
        assertTrue(metrics.isEnabled());
        assertThat(metrics.getTraceStartTime()).isPositive();
    }

    @Test
    void maxElementsEnforcedAndAlsoRemovedFromRegistry() {
        // The check looks at the registry's timers, so an entry refused by the size limit must not
        // leave a timer behind there either.
        DatabaseMetrics metrics = new DatabaseMetrics(0);
        // attempting to create even one element should not be possible since size 0 not allowed
        metrics.getOrCreateQuery(new SqlQuery("select 1"));
        assertThat(metrics.getMetricsRegistry().getTimers()).isEmpty();
    }

    @Test
    void getMetricOfNonExistentQuery() {
        DatabaseMetrics metrics = new DatabaseMetrics();
        assertThat(metrics.getQueryIfExists(new SqlQuery("select 1"))).isEmpty();
    }

    @Test
    void getMetricOfExistingQuery() {
        DatabaseMetrics metrics = new DatabaseMetrics();
        metrics.getOrCreateQuery(new SqlQuery("select 1"));
        assertThat(metrics.getQueryIfExists(new SqlQuery("select 1"))).isPresent();
    }

    @Test
    void getTopQueriesByExecutions() {
        DatabaseMetrics metrics = new DatabaseMetrics();
        // Executions are 10, 5 and 20, so descending by count gives q3, q1, q2.
        MetricSqlQuery q1 = createMetricWithInitialCalls(metrics, "select 1", 10, 10);
        MetricSqlQuery q2 = createMetricWithInitialCalls(metrics, "select 2", 5, 10);
        MetricSqlQuery q3 = createMetricWithInitialCalls(metrics, "select 3", 20, 10);

        Set<MetricSqlQuery> topQueries = metrics.topQueriesByTotalExecutions();
        assertThat(topQueries).containsExactly(q3, q1, q2); // sorted order desc by executions
    }

    @Test
    void getTopQueriesByExecutionsQueriesWithTheSameExecutions() {
        DatabaseMetrics metrics = new DatabaseMetrics();
        MetricSqlQuery q1 = createMetricWithInitialCalls(metrics, "select 1", 2, 10);
        MetricSqlQuery q2 = createMetricWithInitialCalls(metrics, "select 2", 2, 10);

        Set<MetricSqlQuery> topQueries = metrics.topQueriesByTotalExecutions();
        assertThat(topQueries).containsExactly(q2, q1); // sorted reverse lexicographic if same execution
    }

    @Test
    void getTopQueriesByTotalTime() {
        DatabaseMetrics metrics = new DatabaseMetrics();
        MetricSqlQuery q1 = createMetricWithInitialCalls(metrics, "select 1", 5, 10);
        // q3 has the most executions (100) yet ranks second here, so this case shows the time
        // ranking differs from the execution ranking.
        MetricSqlQuery q2 = createMetricWithInitialCalls(metrics, "select 2", 2, 1000);
        MetricSqlQuery q3 = createMetricWithInitialCalls(metrics, "select 3", 100, 1);

        Set<MetricSqlQuery> topQueries = metrics.topQueriesByTotalTime();
        assertThat(topQueries).containsExactly(q2, q3, q1); // total time q2 2_000 > q3 100 > q1 50
    }

    @Test
    void getTopQueriesByTotalTimeQueriesWithSameTime() {
        DatabaseMetrics metrics = new DatabaseMetrics();
        MetricSqlQuery q1 = createMetricWithInitialCalls(metrics, "select 1", 1, 10);
        MetricSqlQuery q2 = createMetricWithInitialCalls(metrics, "select 2", 1, 10);

        Set<MetricSqlQuery> topQueries = metrics.topQueriesByTotalTime();
        assertThat(topQueries).containsExactly(q2, q1); // sorted reverse lexicographic if same total time
    }

    /**
     * Returns the entry registered for that SQL and records count executions of timePerExecution
     * each, in whatever unit addExecution takes. A second call with equal SQL finds the existing
     * entry, as getMetricOfExistingQuery shows.
     */
    public static MetricSqlQuery createMetricWithInitialCalls(DatabaseMetrics metrics, String sql, int count,
            long timePerExecution) {
        MetricSqlQuery q = metrics.getOrCreateQuery(new SqlQuery(sql));
        for (int i = 0; i < count; i++) {
            q.addExecution(timePerExecution);
        }
        return q;
    }

    @Test
    void simulation() throws SQLException {
        // Each getConnection call goes through the wrapper, so three calls count as three
        // connections even though the mock returns the same connection object each time.
        MetricsDataSource mds = createMockDataSource();
        mds.getConnection().prepareStatement("select 1").execute();
        mds.getConnection().prepareStatement("select 1").execute();
        mds.getConnection().prepareStatement("select 2").execute();

        DatabaseMetrics metrics = mds.getMetrics();
        assertEquals(3, metrics.connections().getCount());
        assertEquals(3, metrics.getQueriesCount());
        // queries() keys are "query." plus the SQL text. The two "select 1" runs therefore share
        // one key, while getQueriesCount counts all three executions.
        assertThat(metrics.queries()).containsOnlyKeys("query.select 1", "query.select 2");
    }

    @Test
    void reset() {
        DatabaseMetrics metrics = new DatabaseMetrics();

        createMetricWithInitialCalls(metrics, "select 1", 5, 10);
        assertThat(metrics.queries().containsKey("query.select 1")).isTrue();
        assertThat(metrics.getMetricsRegistry().getMetrics()).isNotEmpty();

        // reset restarts the trace start time at the current time, so it must be no earlier than
        // this timestamp taken just before.
        long beforeReset = System.currentTimeMillis();
        metrics.reset(); // reset all the metrics

        assertThat(metrics.queries()).isEmpty();
        assertEquals(0, metrics.getQueriesCount());
        assertThat(metrics.getTraceStartTime()).isGreaterThanOrEqualTo(beforeReset);
        assertThat(metrics.getMetricsRegistry().getMetrics()).isEmpty();
    }

    @Test
    void disableAlsoReset() {
        DatabaseMetrics metrics = new DatabaseMetrics();
        createMetricWithInitialCalls(metrics, "select 1", 1, 1);
        // Disabling also clears counts: the one execution recorded above no longer counts.
        metrics.disableMetrics();
        assertFalse(metrics.isEnabled());

        assertEquals(0, metrics.getQueriesCount());
    }

    @Test
    void disabledDoesNotTrack() throws SQLException {
        MetricsDataSource dataSource = createMockDataSource();
        // Metrics are disabled before the statement runs, so the execute below must not be
        // counted.
        dataSource.getMetrics().disableMetrics();
        dataSource.getConnection().prepareStatement("select 1").execute();

        assertEquals(0, dataSource.getMetrics().getQueriesCount());
    }

    /**
     * Every getConnection returns the same mock connection, and any prepareStatement returns the
     * same mock statement. execute() does nothing, so only the metrics wrappers' bookkeeping is
     * observed.
     */
    @Nonnull
    private MetricsDataSource createMockDataSource() throws SQLException {
        DataSource mockDataSource = mock(DataSource.class);
        Connection mockConnection = mock(Connection.class);
        PreparedStatement mockStatement = mock(PreparedStatement.class);
        when(mockDataSource.getConnection()).thenReturn(mockConnection);
        when(mockConnection.prepareStatement(any())).thenReturn(mockStatement);
        return new MetricsDataSource(mockDataSource);
    }
}
