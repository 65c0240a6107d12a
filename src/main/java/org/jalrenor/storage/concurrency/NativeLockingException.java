package org.jalrenor.storage.concurrency;

/**
 * Checked exception for failures occurred in native lock service.
 *
 */
public class NativeLockingException extends Exception {

    public NativeLockingException(String message, Throwable cause) {
        super(message, cause);
    }
}
