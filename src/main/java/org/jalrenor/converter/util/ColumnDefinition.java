/*
 * Describes one column to be created or changed, built only through a Lombok builder. The
 * builder() factory returns an anonymous subclass whose build() runs validate() first. Its
 * defaultValue setter also sets hasDefault to true, so passing null still counts as an explicit
 * default.
 */
package org.jalrenor.converter.util;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class ColumnDefinition {
    /**
     * validate() rejects VARCHAR sizes above this, so the same definition stays usable on Oracle.
     */
    private static final int MAX_VARCHAR_ORACLE_SIZE = 4000;

    private final String tableName;

    private final String columnName;

    private final DbColumnType type;

    private final Integer size;

    private final boolean hasDefault;

    private final Object defaultValue;

    private final boolean notNull;

    public static ColumnDefinitionBuilder builder() {
        return new ColumnDefinitionBuilder() {
            @Override
            public ColumnDefinition build() {
                validate();
                return super.build();
            }

            @Override
            public ColumnDefinitionBuilder defaultValue(Object defaultValue) {
                super.hasDefault(true);
                return super.defaultValue(defaultValue);
            }
        };
    }

    public static class ColumnDefinitionBuilder {
        /**
         * The checks run in order. The VARCHAR size is confirmed non-null and non-zero before the
         * Oracle limit check unboxes it, so size null fails with the first message and size 4001
         * with the last. A CHAR of size 0 passes.
         */
        void validate() {
            if (type == DbColumnType.VARCHAR && (size == null || size == 0)) {
                throw new IllegalArgumentException("Size for type " + DbColumnType.VARCHAR.name() + " should be set");
            }

            if (hasDefault && notNull && defaultValue == null) {
                throw new IllegalArgumentException("Default value can't be null for NOT_NULL column");
            }

            if (type == DbColumnType.BLOB && size != null) {
                throw new IllegalArgumentException("Size is not supported for `BLOB` column");
            }

            if (type == DbColumnType.CHAR && size == null) {
                throw new IllegalArgumentException("Size is expected for `CHAR` column");
            }

            if (type == DbColumnType.VARCHAR && size > MAX_VARCHAR_ORACLE_SIZE) {
                throw new IllegalArgumentException(String.format(
                        "Oracle DB has limitation '%s' please align size of the " +
                                "column '%s' with it", MAX_VARCHAR_ORACLE_SIZE, columnName));
            }
        }
    }
}
