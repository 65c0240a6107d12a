/*
 * Keys of the executor snapshot map; DataSourceMetricUtils fills the first five.
 */
package org.jalrenor.storage.multitenant;

public enum ExecutorMetric {
    TOTAL_TASKS,
    COMPLETED_TASKS,
    PENDING_TASKS,
    RUNNING_TASKS,
    MAX_CONCURRENT_TASKS,
    CURRENT_POOL_SIZE,
    MAX_POOL_SIZE
    ;
}
