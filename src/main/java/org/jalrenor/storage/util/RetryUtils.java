/*
 * Runs a task up to maxRetries times with a fixed pause between attempts. It returns on the first
 * success and otherwise throws IllegalStateException wrapping the last failure.
 */
package org.jalrenor.storage.util;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@UtilityClass
@Slf4j
public class RetryUtils {

    public static void runWithRetry(String label, Runnable runnable, int maxRetries, int waitTimeMilliseconds) {
        int attempt;
        Exception lastException = null;
        // With maxRetries of zero or less, the loop never runs and the thrown exception wraps
        // null; with 3 and 100 ms, the task runs at most three times with two 100 ms pauses.
        for (attempt = 0; attempt < maxRetries; attempt++) {
            if (attempt > 0 && waitTimeMilliseconds > 0) {
                log.debug("{}: Waiting {} milliseconds", label, waitTimeMilliseconds);
                try {
                    Thread.sleep(waitTimeMilliseconds);
                } catch (InterruptedException e) {
                    log.warn("{}: Interrupted while waiting {}", label, e.getMessage());
                    // Restoring the interrupt flag makes later sleeps throw at once, so the
                    // remaining attempts run without waiting.
                    Thread.currentThread().interrupt();
                }
            }
            log.debug("Running: '{}' with retry, attempt: #{}/{}", label, attempt + 1, maxRetries);
            try {
                runnable.run();
                log.debug("Running: '{}' successful", label);
                return;
            } catch (Exception e) {
                lastException = e;
                log.debug("Failed running: '{}' attempt: #{}/{}", label, attempt + 1, maxRetries, e);
                log.warn("Failed running: '{}' attempt: #{}/{}, error: {}", label, attempt + 1, maxRetries, e.getMessage());
            }
        }
        log.debug("Failed running: '{}' after: {} attempts. Throwing last exception.", label, maxRetries, lastException);
        log.warn("Failed running: '{}' after: {} attempts. Throwing last exception.", label, maxRetries);
        throw new IllegalStateException(lastException);
    }
}
