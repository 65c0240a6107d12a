/*
 * Stand-in: a small working replacement of the maker's base utility library (com.jalrenor.base.util),
 * written from its callers in this project. Not the maker's code.
 */
package com.jalrenor.base.util;

import java.text.NumberFormat;
import java.util.Locale;

public final class NumberFormatter {

    private NumberFormatter() {
    }

    /**
     * Formats a number with grouping separators, for example 1,234,567.
     */
    public static String formatLong(long number) {
        return NumberFormat.getIntegerInstance(Locale.US).format(number);
    }
}
