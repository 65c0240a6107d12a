/*
 * Stand-in: a small working replacement of the maker's base utility library (com.jalrenor.base.util),
 * written from its callers in this project. Not the maker's code.
 */
package com.jalrenor.base.util;

public final class Closeables {

    private Closeables() {
    }

    /**
     * Closes the resource, if any, and ignores what closing throws.
     */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }
}
