package org.jalrenor.converter.util;

/**
 * Values: SMALLINT, BIGINT, BLOB, VARCHAR, CHAR
 */
public enum DbColumnType {
    /**
     * Column types supported by ColumnDefinition; BLOB takes no size and CHAR requires one.
     */
    SMALLINT, BIGINT, BLOB, VARCHAR, CHAR
}
