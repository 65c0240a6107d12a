/*
 * Checked exception for conversion failures; one constructor derives its message from the failing
 * version's name.
 */
package org.jalrenor.converter;

public class DbConverterExecutionException extends Exception {

    public DbConverterExecutionException(DbVersion version, Exception ex) {
        // Message becomes "Failed to convert " plus version.name(), so a null version throws
        // NullPointerException.
        super("Failed to convert " + version.name(), ex);
    }

    public DbConverterExecutionException(String message, Throwable ex) {
        super(message, ex);
    }

    public DbConverterExecutionException(String message) {
        super(message);
    }
}
