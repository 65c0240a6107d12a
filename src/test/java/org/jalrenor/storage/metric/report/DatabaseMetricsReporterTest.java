/*
 * Fills a fresh metrics object with three queries, each given an initial call count and a second
 * value through the helper. The test then renders the text report and checks that it contains the
 * word Enabled.
 */
package org.jalrenor.storage.metric.report;

import org.assertj.core.api.Assertions;
import org.jalrenor.storage.metric.DatabaseMetrics;
import org.jalrenor.storage.metric.DatabaseMetricsTest;
import org.junit.jupiter.api.Test;

class DatabaseMetricsReporterTest {

    @Test
    void textReport() {
        DatabaseMetrics metrics = new DatabaseMetrics();

        DatabaseMetricsTest.createMetricWithInitialCalls(metrics, "select 1", 589, 89_850_001L);
        DatabaseMetricsTest.createMetricWithInitialCalls(metrics, "select 2", 222, 999_456_789_797L);
        DatabaseMetricsTest.createMetricWithInitialCalls(metrics, "select 3", 100, 700_878_979_879L);

        String report = new DatabaseMetricsReporter().textReport(metrics);
        Assertions.assertThat(report).contains("Enabled");
    }
}
