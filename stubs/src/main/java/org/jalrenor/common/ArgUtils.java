/*
 * Stand-in: a small working replacement of the maker's common library (org.jalrenor.common),
 * written from its callers in this project. Not the maker's code.
 */
package org.jalrenor.common;

import org.apache.commons.lang3.StringUtils;

public final class ArgUtils {

    private ArgUtils() {
    }

    /**
     * @throws IllegalArgumentException with the message when the value is null or not above zero
     */
    public static Integer requirePositive(Integer value, String message) {
        if (value == null || value <= 0) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * @throws IllegalArgumentException with the message when the value is null, empty or white space
     */
    public static String requireNonBlank(String value, String message) {
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
