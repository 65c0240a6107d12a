/*
 * Signals that a data source failed its health check, optionally wrapping the cause, as an
 * unchecked storage error.
 */
package org.jalrenor.storage;

public class DataSourceHealthException extends StorageException {

    public DataSourceHealthException(String message) {
        super(message);
    }

    public DataSourceHealthException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataSourceHealthException(Throwable cause) {
        super(cause);
    }
}
