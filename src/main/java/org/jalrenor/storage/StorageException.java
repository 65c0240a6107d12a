/*
 * Unchecked exception for storage failures; callers need not declare it, and the cause
 * constructors carry the original exception along.
 */
package org.jalrenor.storage;

/**
 * Unchecked exception of the storage layer.
 */
public class StorageException extends RuntimeException {

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }

    public StorageException(Throwable cause) {
        super(cause);
    }
}
