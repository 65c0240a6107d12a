package org.jalrenor.storage.metric;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.metric.report.DatabaseMetricsReporter;

/**
 * Writes the query metrics of a data source to the log.
 */
@Slf4j
@UtilityClass
public class MetricsHelper {

    /**
     * Logs at info level the same text report the example prints.
     */
    public static void reportToLog(MetricsDataSource dataSource) {
        log.info(new DatabaseMetricsReporter().textReport(dataSource.getMetrics()));
    }
}
