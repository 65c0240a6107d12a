/*
 * Unchecked exception for heavy-query-cache failures, carrying a message and optionally the
 * underlying cause.
 */
package org.jalrenor.storage.hqc.exception;

public class HeavyQueryCacheException extends RuntimeException {
    public HeavyQueryCacheException(String message) {
        super(message);
    }

    public HeavyQueryCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
