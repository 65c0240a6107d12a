/*
 * Unchecked counterpart for conversion failures, carrying a message and an optional cause.
 */
package org.jalrenor.converter;

public class DbConverterRuntimeException extends RuntimeException {
    public DbConverterRuntimeException(String message) {
        super(message);
    }

    public DbConverterRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
