package org.jalrenor.storage.qrl;

/**
 * Interface for rate-limiting DB queries
 */
public interface QueryRateLimiter {

    void acquirePermit();

    /**
     * The execution time is given in whole milliseconds as an int.
     */
    void updateExecutionTime(int executionTimeInMs);
}
