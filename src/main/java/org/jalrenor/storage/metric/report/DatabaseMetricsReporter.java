/*
 * Builds a plain-text SQL tracing report from a DatabaseMetrics object. The header gives the
 * enabled flag, the window from trace start to now, and the total query count. One line then
 * follows for each query, in the order that topQueriesByTotalExecutions returns them. The finished
 * report is logged at debug level and returned.
 */
package org.jalrenor.storage.metric.report;

import com.jalrenor.base.util.NumberFormatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jalrenor.storage.metric.DatabaseMetrics;
import org.jalrenor.storage.metric.MetricSqlQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseMetricsReporter {

    private static final Logger log = LoggerFactory.getLogger(DatabaseMetricsReporter.class);

    /**
     * Returns a database metrics as a text report.
     */
    public String textReport(DatabaseMetrics m) {
        // One timestamp serves as both the report time and the end of the period, so the printed
        // duration is exactly that timestamp minus the trace start time.
        long reportTime = System.currentTimeMillis();

        // A local formatter is not shared between threads and uses the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        StringBuilder sb = new StringBuilder();
        sb.append("SQL tracing report\n");
        sb.append("Enabled: ").append(m.isEnabled()).append("\n");
        sb.append("Report time: ").append(sdf.format(reportTime)).append("\n")
                .append("Period: ").append(sdf.format(m.getTraceStartTime()))
                .append(" - ").append(sdf.format(reportTime))
                .append(" (").append(reportTime - m.getTraceStartTime()).append(" ms)\n");
        sb.append("Total  queries: ").append(NumberFormatter.formatLong(m.getQueriesCount())).append("\n");
        sb.append("Top queries ordered by number of executions:\n");
        // Disabled tracing replaces the column header with a note, but stored entries are still
        // listed.
        if (!m.isEnabled()) {
            sb.append(" (tracing is currently disabled)");
        } else {
            sb.append("Count  |Total Time(ms) | Total time (hr)| SQL \n");
        }

        m.topQueriesByTotalExecutions().forEach(q -> sb.append(formatQueryEntry(q)));
        String report = sb.toString();
        log.debug(report);
        return report;
    }

    private String formatQueryEntry(MetricSqlQuery q) {
        // The count is left-aligned in 8 characters and the milliseconds are right-aligned in 8
        // with grouping separators, followed by the hours value and the SQL text, and each entry
        // ends with the platform line separator.
        return String.format("  %-8s | %,8d | %8s |%s%n",
                NumberFormatter.formatLong(q.getCount()),
                TimeUnit.NANOSECONDS.toMillis(q.getTotalTime()),
                getTotalTimeInHours(q),
                // do not use string format as it will fail if the query contains a "%2d" sequence
                q.getSql()
        );
    }

    private String getTotalTimeInHours(MetricSqlQuery q) {
        NumberFormat numberFormat = new DecimalFormat("###.###", new DecimalFormatSymbols(Locale.UK));
        // Total time is in nanoseconds and one hour is 3600 × 10^9 ns, so 5,400,000,000,000 ns
        // gives 1.5 and prints as "1.5", with at most three decimals and a dot separator from the
        // UK symbols.
        return numberFormat.format(q.getTotalTime()/3600000000000d);
    }
}
