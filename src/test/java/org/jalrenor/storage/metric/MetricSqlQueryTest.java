/*
 * Tests MetricSqlQuery, which pairs an SQL query with a Codahale Timer and its owning
 * DatabaseMetrics. Timing through time() updates its count, its total time and the owner's query
 * count. Equality follows the SQL alone and works either way with a plain SqlQuery. Two
 * comparators rank entries by executions or by total time, with the SQL text as tie-break. When
 * the owning metrics are disabled, timing records nothing.
 */
package org.jalrenor.storage.metric;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.codahale.metrics.Timer;

import java.time.Duration;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MetricSqlQueryTest {
    private DatabaseMetrics metrics;

    /**
     * A fresh DatabaseMetrics per test keeps query counts from leaking between tests.
     */
    @BeforeEach
    void resetMetrics() {
        metrics = new DatabaseMetrics();
    }

    @Test
    void initialTimer() {
        MetricSqlQuery msq = new MetricSqlQuery(new SqlQuery("select 1"), metrics, new Timer());
        assertEquals(0, msq.getCount());
        assertEquals(0, msq.getTotalTime());
    }

    @Test
    void totalQueryTime() {
        MetricSqlQuery msq = new MetricSqlQuery(new SqlQuery("select 1"), metrics, new Timer());
        // Closing what time() returns records one execution, counted both by this entry's timer
        // and by the owning DatabaseMetrics.
        msq.time().close();

        assertEquals(1, msq.getCount());
        assertThat(msq.getTotalTime()).isPositive();
        assertEquals(1L, metrics.getQueriesCount());
    }

    @Test
    void equalsIsTheSqlIsEqual() {
        MetricSqlQuery msq1 = new MetricSqlQuery(new SqlQuery("select 1"), metrics, new Timer());
        MetricSqlQuery msq2 = new MetricSqlQuery(new SqlQuery("select 1"), metrics, new Timer());
        assertEquals(msq1, msq2, "Equality is determined by the sql query and not the timer");
        assertEquals(msq1.hashCode(), msq2.hashCode(), "Equality is determined by the sql query and not the timer");
    }

    @Test
    void notEqualIsDifferentSql() {
        Timer timer = new Timer();
        MetricSqlQuery msq1 = new MetricSqlQuery(new SqlQuery("select 1"), metrics, timer);
        MetricSqlQuery msq2 = new MetricSqlQuery(new SqlQuery("select 2"), metrics, timer);
        assertNotEquals(msq1, msq2);
        assertNotEquals(msq1.hashCode(), msq2.hashCode());
    }

    @Test
    void equalsSuperClassTransitiveTest() {
        MetricSqlQuery msq1 = new MetricSqlQuery(new SqlQuery("select 1"), metrics, new Timer());
        SqlQuery sq1 = new SqlQuery("select 1");
        // Equality is asserted in both directions, so MetricSqlQuery.equals must accept a plain
        // SqlQuery and SqlQuery.equals must accept the subclass.
        assertEquals(sq1, msq1);
        assertEquals(msq1, sq1);
    }

    @Test
    void totalExecutionComparator() {
        // The first timer holds 1 update totaling 10 s, and the second holds 2 updates totaling 3
        // ms, so ranking by executions and ranking by time disagree.
        Timer moreTimeLessExecutions = new Timer();
        moreTimeLessExecutions.update(Duration.ofSeconds(10));
        Timer lessTimeMoreExecutions = new Timer();
        lessTimeMoreExecutions.update(Duration.ofMillis(2));
        lessTimeMoreExecutions.update(Duration.ofMillis(1));

        MetricSqlQuery msq1 = new MetricSqlQuery(new SqlQuery("select 1"), metrics, moreTimeLessExecutions);
        MetricSqlQuery msq2 = new MetricSqlQuery(new SqlQuery("select 2"), metrics, lessTimeMoreExecutions);
        MetricSqlQuery msq3 = new MetricSqlQuery(new SqlQuery("select 3"), metrics, lessTimeMoreExecutions);
        MetricSqlQuery msq4 = new MetricSqlQuery(new SqlQuery("select 3"), metrics, lessTimeMoreExecutions);

        // The result must be exactly -1: msq1 with 1 execution sorts before msq2 with 2, so the
        // comparator itself is ascending.
        assertEquals(-1, MetricSqlQuery.COMPARATOR_BY_TOTAL_EXECUTIONS.compare(msq1, msq2),
                "Total execution should be first");
        // msq2 and msq3 share one timer, so both have 2 executions. The SQL text then decides, and
        // "select 3" after "select 2" gives 1.
        assertEquals(1, MetricSqlQuery.COMPARATOR_BY_TOTAL_EXECUTIONS.compare(msq3, msq2),
                "Lexicographic ordering if total executions is the same");
        // Same timer and same SQL give 0, which matches equals.
        assertEquals(0, MetricSqlQuery.COMPARATOR_BY_TOTAL_EXECUTIONS.compare(msq3, msq4),
                "Same total exec and query");
    }

    @Test
    void totalTimeComparator() {
        // The running totals decide: msq1 has the least time, though its SQL text alone would put
        // it after msq2.
        MetricSqlQuery msq1 = new MetricSqlQuery(new SqlQuery("select 4"), metrics, new Timer());
        msq1.addExecution(Duration.ofMillis(3).toNanos());
        MetricSqlQuery msq2 = new MetricSqlQuery(new SqlQuery("select 2"), metrics, new Timer());
        MetricSqlQuery msq3 = new MetricSqlQuery(new SqlQuery("select 3"), metrics, new Timer());
        MetricSqlQuery msq4 = new MetricSqlQuery(new SqlQuery("select 3"), metrics, new Timer());
        // Each of these gets one 10 s execution in its own timer, so msq3 and msq4 tie on both
        // time and SQL.
        for (MetricSqlQuery msq : new MetricSqlQuery[]{msq2, msq3, msq4}) {
            msq.addExecution(Duration.ofSeconds(10).toNanos());
        }

        // -1 means msq1, at 3 ms total, sorts before msq2 at 10 s; the report reverses the order,
        // so more time comes first.
        assertEquals(-1, MetricSqlQuery.COMPARATOR_BY_TOTAL_TIME.compare(msq1, msq2), "More time should be first");
        // msq3 and msq2 tie at 10 s, so the SQL text breaks the tie, as in the executions
        // comparator.
        assertEquals(1, MetricSqlQuery.COMPARATOR_BY_TOTAL_TIME.compare(msq3, msq2),
                "Lexicographic ordering if total executions is the same");
        assertEquals(0, MetricSqlQuery.COMPARATOR_BY_TOTAL_TIME.compare(msq3, msq4),
                "Same total exec and query");
    }

    @Test
    void disabledMetrics() {
        DatabaseMetrics disabled = new DatabaseMetrics();
        disabled.disableMetrics();
        // Because the owning metrics are disabled, closing time() records nothing in the entry's
        // timer or in the metrics' query count.
        MetricSqlQuery msq = new MetricSqlQuery(new SqlQuery("select 1"), disabled, new Timer());
        msq.time().close();

        assertEquals(0, msq.getCount());
        assertEquals(0, msq.getTotalTime());
        assertEquals(0, disabled.getQueriesCount());
    }
}
