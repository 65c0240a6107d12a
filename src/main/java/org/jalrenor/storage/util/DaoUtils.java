/*
 * Maps values in both directions between Java and table columns: nulls become zero or empty and
 * back, negatives are folded to zero or null, and booleans and enums get storable forms. A SQL
 * NULL can also be read back as a Java null instead of a zero.
 */
package org.jalrenor.storage.util;

import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.experimental.UtilityClass;

/**
 * Conversions between Java values and the values stored in the database.
 */
@UtilityClass
public class DaoUtils {

    public static long zeroIfNull(Long value) {
        return value == null ? 0L : value;
    }

    public static int zeroIfNull(Integer value) {
        return value == null ? 0 : value;
    }

    /**
     * Only zero maps to null, so a stored zero and a missing value read back the same; for example
     * 0 gives null and 7 gives 7.
     */
    public static Long nullIfZero(long value) {
        return value == 0 ? null : value;
    }

    public static Long nullIfZeroOrNegative(long value) {
        return value <= 0 ? null : value;
    }

    public static Integer nullIfZeroOrNegative(int value) {
        return value <= 0 ? null : value;
    }

    /**
     * Null and negative values both become 0; for example -3 gives 0 and 5 stays 5.
     */
    public static long zeroIfNullOrNegative(Long value) {
        return value == null || value < 0 ? 0L : value;
    }

    public static int zeroIfNullOrNegative(Integer value) {
        return value == null || value < 0 ? 0 : value;
    }

    public static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    public static String nullIfEmpty(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    public static byte booleanAsByte(boolean value) {
        return (byte) (value ? 1 : 0);
    }

    public static String enumToStringOrNull(Enum<?> value) {
        return value == null ? null : value.name();
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull must be checked after the read to tell NULL apart
     * from a stored zero.
     */
    public static Long getLongOrNull(ResultSet resultSet, String column) throws SQLException {
        long value = resultSet.getLong(column);
        return resultSet.wasNull() ? null : value;
    }
}
