/*
 * Extends SqlQuery with execution statistics: a Codahale Timer holds count, min and max, and a
 * LongAdder holds the summed time. An execution is recorded in one of two ways. time() returns an
 * AutoCloseable wrapper for try-with-resources. addExecution takes an already measured duration in
 * nanoseconds. Both paths add to the total time and increment the shared DatabaseMetrics query
 * count. Two comparators rank instances by count or by total time.
 */
package org.jalrenor.storage.metric;

import com.codahale.metrics.Timer;

import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nonnull;

public class MetricSqlQuery extends SqlQuery {

    private final DatabaseMetrics metrics;
    private final Timer timer; // Metric timer, provides min, max and total count statistics
    private final LongAdder totalTime = new LongAdder();

    /**
     * Ties on count fall back to the SQL text, so two queries with count 5 are ordered
     * alphabetically by SQL.
     */
    static final Comparator<MetricSqlQuery> COMPARATOR_BY_TOTAL_EXECUTIONS = Comparator
            .<MetricSqlQuery>comparingLong(MetricSqlQuery::getCount)
            .thenComparing(SqlQuery::getSql);

    static final Comparator<MetricSqlQuery> COMPARATOR_BY_TOTAL_TIME = Comparator.
            <MetricSqlQuery>comparingLong(MetricSqlQuery::getTotalTime).
            thenComparing(SqlQuery::getSql);

    /**
     * Only the SQL text is copied from the given query; statistics start empty.
     */
    MetricSqlQuery(@Nonnull SqlQuery sql, DatabaseMetrics metrics, @Nonnull Timer timer) {
        super(sql.getSql());
        this.metrics = metrics;
        this.timer = timer;
    }

    public TimerWrapper time() {
        return new TimerWrapper(metrics, timer, totalTime);
    }

    public long getCount() {
        return timer.getCount();
    }

    public long getTotalTime() {
        return totalTime.longValue();
    }

    @Override
    public String toString() {
        return String.format("%s {count: %,d}", getSql(), timer.getCount());
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashing come from SqlQuery alone; the timer and totals never take part.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * The Timer context starts in the constructor, so the elapsed time spans construction to
     * close.
     */
    static class TimerWrapper implements AutoCloseable {
        private final DatabaseMetrics metrics;
        private final Timer.Context timerContext;
        private final LongAdder totalTime;

        public TimerWrapper(DatabaseMetrics metrics, Timer timer, LongAdder totalTime) {
            this.metrics = metrics;
            this.timerContext = timer.time();
            this.totalTime = totalTime;
        }

        @Override
        public void close() {
            // When metrics are disabled, close records nothing: no total time and no query count.
            if (metrics.isEnabled()) {
                // Timer.Context.stop returns the elapsed nanoseconds, which keeps totalTime in the
                // same unit as addExecution.
                totalTime.add(timerContext.stop());
                metrics.incrementQueryCount();
            }
        }
    }

    Timer getTimer() {
        return timer;
    }

    void addExecution(long execTimeNanos) {
        timer.update(execTimeNanos, TimeUnit.NANOSECONDS);
        totalTime.add(execTimeNanos);
        metrics.incrementQueryCount();
    }
}
