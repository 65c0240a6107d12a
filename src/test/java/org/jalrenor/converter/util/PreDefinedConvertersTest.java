/*
 * Checks the exact SQL text that PreDefinedConverters produces for each DbType from six generator
 * calls. The calls add a column described by a ColumnDefinition built through its builder, rename
 * a column, rename a table, set a column default, change nullability and create an index. The
 * tests share no state: each one builds its input inline and compares the result with a literal
 * string, so any change in spacing, keyword order or the trailing semicolon fails a test. The
 * validation tests loop over DbType.values(), so every enum constant is held to the
 * IllegalArgumentException rules. The formatting tests name each dialect explicitly, so a new
 * constant gets no formatting coverage until assertions are added for it.
 */
package org.jalrenor.converter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.jalrenor.storage.DbType;
import org.junit.jupiter.api.Test;

/**
 * The expected strings share a few dialect rules. MYSQL, MARIADB, MSSQL and ORACLE write "ADD
 * name", while POSTGRESQL and DERBY write "ADD COLUMN name". ORACLE replaces VARCHAR with VARCHAR2
 * and the integer types with NUMBER. ORACLE and POSTGRESQL put DEFAULT before NOT NULL, and the
 * other dialects put NOT NULL first. Changing any of these rules in the generator means updating
 * every literal that encodes it.
 */
class PreDefinedConvertersTest {

    /**
     * Size is a required input for VARCHAR: a definition built without size() must be rejected
     * rather than rendered as a bare VARCHAR. Only the exception type is checked here, so the
     * message text for this case can change without breaking the test.
     */
    @Test
    void varcharShouldHaveSize() {
        // Iterating DbType.values() makes the rule apply to every dialect. A constant added to the
        // enum is checked here without editing the test, and a dialect that skipped the check
        // fails the loop at that constant.
        for (DbType dbType : DbType.values()) {
            // The builder chain runs inside the lambda, so the IllegalArgumentException can come
            // from build() or from generateCreateColumnStmt. Either source satisfies assertThrows.
            assertThrows(
                    IllegalArgumentException.class,
                    () -> PreDefinedConverters.generateCreateColumnStmt(dbType, ColumnDefinition.builder()
                            .tableName("table")
                            .columnName("column")
                            .type(DbColumnType.VARCHAR)
                            .build())
            );
        }
    }

    /**
     * Baseline with only name, type and size. When notNull and hasDefault are left unset and
     * defaultValue is never called, no NOT NULL or DEFAULT clause appears. For MYSQL, table
     * "table", column "column" and size 17 give "ALTER TABLE table ADD column VARCHAR(17);". The
     * size goes in parentheses right after the type keyword, and a semicolon closes the statement.
     */
    @Test
    void varcharWithSize() {
        // Each assertion builds a fresh definition instead of reusing one, so no builder state
        // carries over from one dialect to the next.
        assertEquals(
                "ALTER TABLE table ADD column VARCHAR(17);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MYSQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .build())
        );
        // MARIADB must match MYSQL character for character. They are separate assertions so that a
        // change to either mapping is caught.
        assertEquals(
                "ALTER TABLE table ADD column VARCHAR(17);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MARIADB, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .build())
        );
        // MSSQL also keeps plain VARCHAR and the short "ADD name" form for this type.
        assertEquals(
                "ALTER TABLE table ADD column VARCHAR(17);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MSSQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .build())
        );
        // ORACLE is the only dialect here whose type keyword changes: VARCHAR becomes VARCHAR2,
        // while the size 17 and the rest of the statement stay the same.
        assertEquals(
                "ALTER TABLE table ADD column VARCHAR2(17);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.ORACLE, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .build())
        );
        // POSTGRESQL puts the COLUMN keyword after ADD. The VARCHAR mapping itself is unchanged.
        assertEquals(
                "ALTER TABLE table ADD COLUMN column VARCHAR(17);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.POSTGRESQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .build())
        );
        // DERBY uses the same ADD COLUMN form as POSTGRESQL.
        assertEquals(
                "ALTER TABLE table ADD COLUMN column VARCHAR(17);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.DERBY, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .build())
        );
    }

    /**
     * Setting notNull(true) appends " NOT NULL" after the sized type, with one space. Without
     * hasDefault no DEFAULT clause appears, so a NOT NULL column with no default is accepted.
     */
    @Test
    void varcharNotNull() {
        // MYSQL: "ALTER TABLE table ADD column VARCHAR(17) NOT NULL;".
        assertEquals(
                "ALTER TABLE table ADD column VARCHAR(17) NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MYSQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .notNull(true)
                        .build())
        );
        // MARIADB again matches MYSQL exactly.
        assertEquals(
                "ALTER TABLE table ADD column VARCHAR(17) NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MARIADB, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .notNull(true)
                        .build())
        );
        // MSSQL uses the short ADD form and puts NOT NULL straight after the type.
        assertEquals(
                "ALTER TABLE table ADD column VARCHAR(17) NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MSSQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .notNull(true)
                        .build())
        );
        // For ORACLE the NOT NULL suffix follows VARCHAR2(17) just as it does for the other
        // dialects. Clause order only differs once a DEFAULT is present as well.
        assertEquals(
                "ALTER TABLE table ADD column VARCHAR2(17) NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.ORACLE, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .notNull(true)
                        .build())
        );
        // In this case POSTGRESQL and DERBY differ from the rest only by the COLUMN keyword.
        assertEquals(
                "ALTER TABLE table ADD COLUMN column VARCHAR(17) NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.POSTGRESQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .notNull(true)
                        .build())
        );
        assertEquals(
                "ALTER TABLE table ADD COLUMN column VARCHAR(17) NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.DERBY, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .notNull(true)
                        .build())
        );
    }

    /**
     * Fixes the clause order when both NOT NULL and DEFAULT are present, which is where the
     * dialects split. With notNull true, hasDefault true and defaultValue "value", MYSQL gives
     * "... VARCHAR(17) NOT NULL DEFAULT 'value';". ORACLE gives "... VARCHAR2(17) DEFAULT 'value'
     * NOT NULL;".
     */
    @Test
    void varcharNotNullWithDefault() {
        // A String default is written in single quotes, so "value" appears as 'value' in every
        // expected statement. The int default 42 in the BIGINT tests is written without quotes.
        String defaultValue = "value";
        // MYSQL, MARIADB and MSSQL put NOT NULL before DEFAULT.
        assertEquals(
                "ALTER TABLE table ADD column VARCHAR(17) NOT NULL DEFAULT 'value';",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MYSQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue(defaultValue)
                        .build())
        );
        assertEquals(
                "ALTER TABLE table ADD column VARCHAR(17) NOT NULL DEFAULT 'value';",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MARIADB, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue(defaultValue)
                        .build())
        );
        assertEquals(
                "ALTER TABLE table ADD column VARCHAR(17) NOT NULL DEFAULT 'value';",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MSSQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue(defaultValue)
                        .build())
        );
        // ORACLE reverses the order: the DEFAULT clause comes first and NOT NULL last.
        assertEquals(
                "ALTER TABLE table ADD column VARCHAR2(17) DEFAULT 'value' NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.ORACLE, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue(defaultValue)
                        .build())
        );
        // POSTGRESQL combines ORACLE's DEFAULT-then-NOT-NULL order with its own ADD COLUMN form.
        assertEquals(
                "ALTER TABLE table ADD COLUMN column VARCHAR(17) DEFAULT 'value' NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.POSTGRESQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue(defaultValue)
                        .build())
        );
        // DERBY shares the ADD COLUMN form with POSTGRESQL but the NOT-NULL-then-DEFAULT order
        // with MYSQL. The two choices are set separately for each dialect, and neither can be
        // derived from the other.
        assertEquals(
                "ALTER TABLE table ADD COLUMN column VARCHAR(17) NOT NULL DEFAULT 'value';",
                PreDefinedConverters.generateCreateColumnStmt(DbType.DERBY, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue(defaultValue)
                        .build())
        );
    }

    /**
     * A null default on a nullable column is allowed and rendered as the unquoted keyword NULL,
     * giving DEFAULT NULL rather than a quoted 'null'. In varcharNotNullWithDefaultNull the same
     * null default on a NOT NULL column is rejected.
     */
    @Test
    void varcharWithDefaultNull() {
        // With hasDefault true and a null value, MYSQL gives "ALTER TABLE table ADD column
        // VARCHAR(17) DEFAULT NULL;".
        assertEquals(
                "ALTER TABLE table ADD column VARCHAR(17) DEFAULT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MYSQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .hasDefault(true)
                        .defaultValue(null)
                        .build())
        );
        assertEquals(
                "ALTER TABLE table ADD column VARCHAR(17) DEFAULT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MARIADB, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .hasDefault(true)
                        .defaultValue(null)
                        .build())
        );
        assertEquals(
                "ALTER TABLE table ADD column VARCHAR(17) DEFAULT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MSSQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .hasDefault(true)
                        .defaultValue(null)
                        .build())
        );
        // ORACLE still switches to VARCHAR2 here. With only one clause there is no ordering
        // difference between dialects.
        assertEquals(
                "ALTER TABLE table ADD column VARCHAR2(17) DEFAULT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.ORACLE, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .hasDefault(true)
                        .defaultValue(null)
                        .build())
        );
        // POSTGRESQL differs from MYSQL here only by ADD COLUMN, since a lone DEFAULT has no order
        // to diverge on.
        assertEquals(
                "ALTER TABLE table ADD COLUMN column VARCHAR(17) DEFAULT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.POSTGRESQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .hasDefault(true)
                        .defaultValue(null)
                        .build())
        );
        assertEquals(
                "ALTER TABLE table ADD COLUMN column VARCHAR(17) DEFAULT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.DERBY, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.VARCHAR)
                        .size(17)
                        .hasDefault(true)
                        .defaultValue(null)
                        .build())
        );
    }

    /**
     * BIGINT is built without size() and its expected text has no parentheses. The exception is
     * ORACLE, whose mapping supplies a fixed precision.
     */
    @Test
    void bigintNotNullWithoutDefault() {
        // MYSQL keeps the BIGINT type name unchanged and appends NOT NULL.
        assertEquals(
                "ALTER TABLE table ADD column BIGINT NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MYSQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.BIGINT)
                        .notNull(true)
                        .build())
        );
        assertEquals(
                "ALTER TABLE table ADD column BIGINT NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MARIADB, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.BIGINT)
                        .notNull(true)
                        .build())
        );
        assertEquals(
                "ALTER TABLE table ADD column BIGINT NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MSSQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.BIGINT)
                        .notNull(true)
                        .build())
        );
        // ORACLE maps BIGINT to NUMBER(19, 0), with precision 19, scale 0 and a space after the
        // comma. These numbers come from the mapping, not from a size on the definition, since
        // none is set.
        assertEquals(
                "ALTER TABLE table ADD column NUMBER(19, 0) NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.ORACLE, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.BIGINT)
                        .notNull(true)
                        .build())
        );
        // POSTGRESQL and DERBY keep the BIGINT name and use the ADD COLUMN form.
        assertEquals(
                "ALTER TABLE table ADD COLUMN column BIGINT NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.POSTGRESQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.BIGINT)
                        .notNull(true)
                        .build())
        );
        assertEquals(
                "ALTER TABLE table ADD COLUMN column BIGINT NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.DERBY, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.BIGINT)
                        .notNull(true)
                        .build())
        );
    }

    /**
     * Integer defaults are written without quotes, so 42 appears as DEFAULT 42. The generator
     * therefore treats a numeric default differently from a String one, which is quoted. Each
     * dialect keeps the same NOT NULL/DEFAULT order as in the VARCHAR case.
     */
    @Test
    void bigintNotNullWithDefault() {
        // Declared as int, so defaultValue receives a boxed Integer, and the expected text shows
        // it as the bare digits 42.
        int defaultValue = 42;
        // MYSQL: "ALTER TABLE table ADD column BIGINT NOT NULL DEFAULT 42;".
        assertEquals(
                "ALTER TABLE table ADD column BIGINT NOT NULL DEFAULT 42;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MYSQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.BIGINT)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue(defaultValue)
                        .build())
        );
        assertEquals(
                "ALTER TABLE table ADD column BIGINT NOT NULL DEFAULT 42;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MARIADB, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.BIGINT)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue(defaultValue)
                        .build())
        );
        assertEquals(
                "ALTER TABLE table ADD column BIGINT NOT NULL DEFAULT 42;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MSSQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.BIGINT)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue(defaultValue)
                        .build())
        );
        // ORACLE shows both of its differences at once: NUMBER(19, 0) as the type and DEFAULT 42
        // before NOT NULL.
        assertEquals(
                "ALTER TABLE table ADD column NUMBER(19, 0) DEFAULT 42 NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.ORACLE, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.BIGINT)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue(defaultValue)
                        .build())
        );
        // POSTGRESQL keeps BIGINT but, like ORACLE, puts DEFAULT 42 before NOT NULL.
        assertEquals(
                "ALTER TABLE table ADD COLUMN column BIGINT DEFAULT 42 NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.POSTGRESQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.BIGINT)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue(defaultValue)
                        .build())
        );
        // DERBY puts NOT NULL before DEFAULT 42, in the same order as MYSQL.
        assertEquals(
                "ALTER TABLE table ADD COLUMN column BIGINT NOT NULL DEFAULT 42;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.DERBY, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.BIGINT)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue(defaultValue)
                        .build())
        );
    }

    /**
     * Same shape as bigintNotNullWithDefault but with SMALLINT, which checks that SMALLINT has its
     * own mapping rather than sharing BIGINT's.
     */
    @Test
    void smallintNotNullWithDefault() {
        int defaultValue = 42;
        // MYSQL, MARIADB and MSSQL keep the SMALLINT name unchanged.
        assertEquals(
                "ALTER TABLE table ADD column SMALLINT NOT NULL DEFAULT 42;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MYSQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.SMALLINT)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue(defaultValue)
                        .build())
        );
        assertEquals(
                "ALTER TABLE table ADD column SMALLINT NOT NULL DEFAULT 42;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MARIADB, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.SMALLINT)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue(defaultValue)
                        .build())
        );
        assertEquals(
                "ALTER TABLE table ADD column SMALLINT NOT NULL DEFAULT 42;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MSSQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.SMALLINT)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue(defaultValue)
                        .build())
        );
        // ORACLE maps SMALLINT to NUMBER(5, 0), a smaller precision than the NUMBER(19, 0) used
        // for BIGINT. Having both tests catches the two mappings being merged.
        assertEquals(
                "ALTER TABLE table ADD column NUMBER(5, 0) DEFAULT 42 NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.ORACLE, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.SMALLINT)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue(defaultValue)
                        .build())
        );
        // POSTGRESQL keeps SMALLINT and puts the DEFAULT clause first.
        assertEquals(
                "ALTER TABLE table ADD COLUMN column SMALLINT DEFAULT 42 NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.POSTGRESQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.SMALLINT)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue(defaultValue)
                        .build())
        );
        // DERBY keeps SMALLINT and puts NOT NULL first.
        assertEquals(
                "ALTER TABLE table ADD COLUMN column SMALLINT NOT NULL DEFAULT 42;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.DERBY, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.SMALLINT)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue(defaultValue)
                        .build())
        );
    }

    /**
     * BLOB has the widest spread of type names: LONGBLOB for MYSQL and MARIADB, VARBINARY(MAX) for
     * MSSQL, BYTEA for POSTGRESQL, and BLOB for ORACLE and DERBY. No size is set, so any
     * parentheses in the output come from the mapping itself.
     */
    @Test
    void blobNotNull() {
        // MYSQL maps BLOB to LONGBLOB.
        assertEquals(
                "ALTER TABLE table ADD column LONGBLOB NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MYSQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.BLOB)
                        .notNull(true)
                        .build())
        );
        assertEquals(
                "ALTER TABLE table ADD column LONGBLOB NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MARIADB, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.BLOB)
                        .notNull(true)
                        .build())
        );
        // The MAX in MSSQL's VARBINARY(MAX) is part of the mapped type name, not a size taken from
        // the definition.
        assertEquals(
                "ALTER TABLE table ADD column VARBINARY(MAX) NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MSSQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.BLOB)
                        .notNull(true)
                        .build())
        );
        // ORACLE keeps the name BLOB, and so does DERBY further down.
        assertEquals(
                "ALTER TABLE table ADD column BLOB NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.ORACLE, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.BLOB)
                        .notNull(true)
                        .build())
        );
        // POSTGRESQL maps BLOB to BYTEA and uses the ADD COLUMN form.
        assertEquals(
                "ALTER TABLE table ADD COLUMN column BYTEA NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.POSTGRESQL, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.BLOB)
                        .notNull(true)
                        .build())
        );
        assertEquals(
                "ALTER TABLE table ADD COLUMN column BLOB NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.DERBY, ColumnDefinition.builder()
                        .tableName("table")
                        .columnName("column")
                        .type(DbColumnType.BLOB)
                        .notNull(true)
                        .build())
        );
    }

    /**
     * An explicit null default on a NOT NULL column must throw for every dialect. Unlike
     * varcharShouldHaveSize, this test checks the exact message, so rewording it in the generator
     * breaks the test.
     */
    @Test
    void varcharNotNullWithDefaultNull() {
        for (DbType dbType : DbType.values()) {
            // The returned exception is kept so its message can be compared. assertThrows fails if
            // nothing is thrown or if the exception is of another type.
            IllegalArgumentException exception = assertThrows(
                    IllegalArgumentException.class,
                    () -> PreDefinedConverters.generateCreateColumnStmt(dbType, ColumnDefinition.builder()
                            .tableName("table")
                            .columnName("column")
                            .type(DbColumnType.VARCHAR)
                            .size(17)
                            .notNull(true)
                            .hasDefault(true)
                            .defaultValue(null)
                            .build())
            );
            // The message must match exactly, including the underscore in NOT_NULL.
            assertEquals("Default value can't be null for NOT_NULL column", exception.getMessage());
        }
    }

    /**
     * Any default on a BLOB is rejected whatever its value. new Object() is passed as the default,
     * and the expected message names the type, so only the BLOB type check decides the outcome.
     */
    @Test
    void blobWithDefaultValue() {
        for (DbType dbType : DbType.values()) {
            // new Object() holds no meaningful value, so the exception can only come from the BLOB
            // type check.
            IllegalArgumentException exception = assertThrows(
                    IllegalArgumentException.class,
                    () -> PreDefinedConverters.generateCreateColumnStmt(dbType, ColumnDefinition.builder()
                            .tableName("table")
                            .columnName("column")
                            .type(DbColumnType.BLOB)
                            .hasDefault(true)
                            .defaultValue(new Object())
                            .build())
            );
            // The type name in the message is wrapped in backticks.
            assertEquals("Default value for type `BLOB` not supported", exception.getMessage());
        }
    }

    /**
     * This definition breaks two rules at once, a size on a BLOB and a default on a BLOB, yet the
     * expected message is the size one. That fixes the validation order: the size check must run
     * before the default check. Swapping them would produce the "Default value for type `BLOB` not
     * supported" message and fail this test.
     */
    @Test
    void blobWithSize() {
        for (DbType dbType : DbType.values()) {
            // The loop repeats the check for each enum constant, so every dialect must apply the
            // checks in the same order.
            IllegalArgumentException exception = assertThrows(
                    IllegalArgumentException.class,
                    () -> PreDefinedConverters.generateCreateColumnStmt(dbType, ColumnDefinition.builder()
                            .tableName("table")
                            .columnName("column")
                            .type(DbColumnType.BLOB)
                            .size(17)
                            .hasDefault(true)
                            .defaultValue(new Object())
                            .build())
            );
            assertEquals("Size is not supported for `BLOB` column", exception.getMessage());
        }
    }

    /**
     * Uses concrete table and column names, with the same rules as the generic tests. The dialects
     * are asserted in a different order, which makes no difference because each assertion is
     * independent. Size 32, NOT NULL and default "TARGET" give "ALTER TABLE artifact_bundles ADD
     * type VARCHAR(32) NOT NULL DEFAULT 'TARGET';" for MYSQL.
     */
    @Test
    void addArtifactBundlesTypeColumn() {
        // The column name "type" appears without quoting or escaping: table and column names are
        // inserted into the statement as given.
        assertEquals(
                "ALTER TABLE artifact_bundles ADD type VARCHAR(32) NOT NULL DEFAULT 'TARGET';",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MYSQL, ColumnDefinition.builder()
                        .tableName("artifact_bundles")
                        .columnName("type")
                        .type(DbColumnType.VARCHAR)
                        .size(32)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue("TARGET")
                        .build())
        );
        assertEquals(
                "ALTER TABLE artifact_bundles ADD type VARCHAR(32) NOT NULL DEFAULT 'TARGET';",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MARIADB, ColumnDefinition.builder()
                        .tableName("artifact_bundles")
                        .columnName("type")
                        .type(DbColumnType.VARCHAR)
                        .size(32)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue("TARGET")
                        .build())
        );
        // DERBY: ADD COLUMN, with NOT NULL before DEFAULT 'TARGET'.
        assertEquals(
                "ALTER TABLE artifact_bundles ADD COLUMN type VARCHAR(32) NOT NULL DEFAULT 'TARGET';",
                PreDefinedConverters.generateCreateColumnStmt(DbType.DERBY, ColumnDefinition.builder()
                        .tableName("artifact_bundles")
                        .columnName("type")
                        .type(DbColumnType.VARCHAR)
                        .size(32)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue("TARGET")
                        .build())
        );
        // POSTGRESQL: ADD COLUMN, with DEFAULT 'TARGET' before NOT NULL.
        assertEquals(
                "ALTER TABLE artifact_bundles ADD COLUMN type VARCHAR(32) DEFAULT 'TARGET' NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.POSTGRESQL, ColumnDefinition.builder()
                        .tableName("artifact_bundles")
                        .columnName("type")
                        .type(DbColumnType.VARCHAR)
                        .size(32)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue("TARGET")
                        .build())
        );
        // ORACLE: VARCHAR2(32) with the DEFAULT clause first.
        assertEquals(
                "ALTER TABLE artifact_bundles ADD type VARCHAR2(32) DEFAULT 'TARGET' NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.ORACLE, ColumnDefinition.builder()
                        .tableName("artifact_bundles")
                        .columnName("type")
                        .type(DbColumnType.VARCHAR)
                        .size(32)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue("TARGET")
                        .build())
        );
        // MSSQL matches MYSQL exactly for this column.
        assertEquals(
                "ALTER TABLE artifact_bundles ADD type VARCHAR(32) NOT NULL DEFAULT 'TARGET';",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MSSQL, ColumnDefinition.builder()
                        .tableName("artifact_bundles")
                        .columnName("type")
                        .type(DbColumnType.VARCHAR)
                        .size(32)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue("TARGET")
                        .build())
        );
    }

    /**
     * A nullable column with no default: only name, type and size are set, so each statement ends
     * right after the sized type. ORACLE gets VARCHAR2(64), and DERBY and POSTGRESQL get ADD
     * COLUMN.
     */
    @Test
    void addStoringRepoColumn() {
        assertEquals(
                "ALTER TABLE artifact_bundles ADD storing_repo VARCHAR(64);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MYSQL, ColumnDefinition.builder()
                        .tableName("artifact_bundles")
                        .columnName("storing_repo")
                        .type(DbColumnType.VARCHAR)
                        .size(64)
                        .build())
        );
        assertEquals(
                "ALTER TABLE artifact_bundles ADD storing_repo VARCHAR(64);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MARIADB, ColumnDefinition.builder()
                        .tableName("artifact_bundles")
                        .columnName("storing_repo")
                        .type(DbColumnType.VARCHAR)
                        .size(64)
                        .build())
        );
        assertEquals(
                "ALTER TABLE artifact_bundles ADD COLUMN storing_repo VARCHAR(64);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.DERBY, ColumnDefinition.builder()
                        .tableName("artifact_bundles")
                        .columnName("storing_repo")
                        .type(DbColumnType.VARCHAR)
                        .size(64)
                        .build())
        );
        assertEquals(
                "ALTER TABLE artifact_bundles ADD COLUMN storing_repo VARCHAR(64);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.POSTGRESQL, ColumnDefinition.builder()
                        .tableName("artifact_bundles")
                        .columnName("storing_repo")
                        .type(DbColumnType.VARCHAR)
                        .size(64)
                        .build())
        );
        assertEquals(
                "ALTER TABLE artifact_bundles ADD storing_repo VARCHAR2(64);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.ORACLE, ColumnDefinition.builder()
                        .tableName("artifact_bundles")
                        .columnName("storing_repo")
                        .type(DbColumnType.VARCHAR)
                        .size(64)
                        .build())
        );
        assertEquals(
                "ALTER TABLE artifact_bundles ADD storing_repo VARCHAR(64);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MSSQL, ColumnDefinition.builder()
                        .tableName("artifact_bundles")
                        .columnName("storing_repo")
                        .type(DbColumnType.VARCHAR)
                        .size(64)
                        .build())
        );
    }

    /**
     * hasDefault true with a null defaultValue makes every dialect append DEFAULT NULL. Size 1000
     * comes through unchanged, so the generator applies no cap to VARCHAR sizes at least up to
     * this value.
     */
    @Test
    void addOriginalComponentDetailsColumn() {
        assertEquals(
                "ALTER TABLE bundle_files ADD original_component_details VARCHAR(1000) DEFAULT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MYSQL, ColumnDefinition.builder()
                        .tableName("bundle_files")
                        .columnName("original_component_details")
                        .type(DbColumnType.VARCHAR)
                        .size(1000)
                        .hasDefault(true)
                        .defaultValue(null)
                        .build())
        );
        assertEquals(
                "ALTER TABLE bundle_files ADD original_component_details VARCHAR(1000) DEFAULT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MARIADB, ColumnDefinition.builder()
                        .tableName("bundle_files")
                        .columnName("original_component_details")
                        .type(DbColumnType.VARCHAR)
                        .size(1000)
                        .hasDefault(true)
                        .defaultValue(null)
                        .build())
        );
        assertEquals(
                "ALTER TABLE bundle_files ADD COLUMN original_component_details VARCHAR(1000) DEFAULT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.DERBY, ColumnDefinition.builder()
                        .tableName("bundle_files")
                        .columnName("original_component_details")
                        .type(DbColumnType.VARCHAR)
                        .size(1000)
                        .hasDefault(true)
                        .defaultValue(null)
                        .build())
        );
        // ORACLE: VARCHAR2(1000) DEFAULT NULL with the short ADD form.
        assertEquals(
                "ALTER TABLE bundle_files ADD original_component_details VARCHAR2(1000) DEFAULT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.ORACLE, ColumnDefinition.builder()
                        .tableName("bundle_files")
                        .columnName("original_component_details")
                        .type(DbColumnType.VARCHAR)
                        .size(1000)
                        .hasDefault(true)
                        .defaultValue(null)
                        .build())
        );
        assertEquals(
                "ALTER TABLE bundle_files ADD original_component_details VARCHAR(1000) DEFAULT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MSSQL, ColumnDefinition.builder()
                        .tableName("bundle_files")
                        .columnName("original_component_details")
                        .type(DbColumnType.VARCHAR)
                        .size(1000)
                        .hasDefault(true)
                        .defaultValue(null)
                        .build())
        );
        assertEquals(
                "ALTER TABLE bundle_files ADD COLUMN original_component_details VARCHAR(1000) DEFAULT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.POSTGRESQL, ColumnDefinition.builder()
                        .tableName("bundle_files")
                        .columnName("original_component_details")
                        .type(DbColumnType.VARCHAR)
                        .size(1000)
                        .hasDefault(true)
                        .defaultValue(null)
                        .build())
        );
    }

    /**
     * Size 255 with NOT NULL and the String default "UNDEFINED". Each dialect keeps the clause
     * order shown in varcharNotNullWithDefault.
     */
    @Test
    void addNodeEventCursorTypeColumn() {
        assertEquals(
                "ALTER TABLE node_event_cursor ADD type VARCHAR(255) NOT NULL DEFAULT 'UNDEFINED';",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MYSQL, ColumnDefinition.builder()
                        .tableName("node_event_cursor")
                        .columnName("type")
                        .type(DbColumnType.VARCHAR)
                        .size(255)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue("UNDEFINED")
                        .build())
        );
        assertEquals(
                "ALTER TABLE node_event_cursor ADD type VARCHAR(255) NOT NULL DEFAULT 'UNDEFINED';",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MARIADB, ColumnDefinition.builder()
                        .tableName("node_event_cursor")
                        .columnName("type")
                        .type(DbColumnType.VARCHAR)
                        .size(255)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue("UNDEFINED")
                        .build())
        );
        assertEquals(
                "ALTER TABLE node_event_cursor ADD COLUMN type VARCHAR(255) NOT NULL DEFAULT 'UNDEFINED';",
                PreDefinedConverters.generateCreateColumnStmt(DbType.DERBY, ColumnDefinition.builder()
                        .tableName("node_event_cursor")
                        .columnName("type")
                        .type(DbColumnType.VARCHAR)
                        .size(255)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue("UNDEFINED")
                        .build())
        );
        // ORACLE puts DEFAULT 'UNDEFINED' before NOT NULL and uses VARCHAR2(255).
        assertEquals(
                "ALTER TABLE node_event_cursor ADD type VARCHAR2(255) DEFAULT 'UNDEFINED' NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.ORACLE, ColumnDefinition.builder()
                        .tableName("node_event_cursor")
                        .columnName("type")
                        .type(DbColumnType.VARCHAR)
                        .size(255)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue("UNDEFINED")
                        .build())
        );
        assertEquals(
                "ALTER TABLE node_event_cursor ADD type VARCHAR(255) NOT NULL DEFAULT 'UNDEFINED';",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MSSQL, ColumnDefinition.builder()
                        .tableName("node_event_cursor")
                        .columnName("type")
                        .type(DbColumnType.VARCHAR)
                        .size(255)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue("UNDEFINED")
                        .build())
        );
        // POSTGRESQL uses ADD COLUMN and puts the DEFAULT clause first.
        assertEquals(
                "ALTER TABLE node_event_cursor ADD COLUMN type VARCHAR(255) DEFAULT 'UNDEFINED' NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.POSTGRESQL, ColumnDefinition.builder()
                        .tableName("node_event_cursor")
                        .columnName("type")
                        .type(DbColumnType.VARCHAR)
                        .size(255)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue("UNDEFINED")
                        .build())
        );
    }

    /**
     * Size 225 is reproduced digit for digit, with no rounding to another length.
     */
    @Test
    void addEventCategoryColumn() {
        assertEquals(
                "ALTER TABLE replication_errors ADD event_category VARCHAR(225);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MYSQL, ColumnDefinition.builder()
                        .tableName("replication_errors")
                        .columnName("event_category")
                        .type(DbColumnType.VARCHAR)
                        .size(225)
                        .build())
        );
        assertEquals(
                "ALTER TABLE replication_errors ADD event_category VARCHAR(225);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MARIADB, ColumnDefinition.builder()
                        .tableName("replication_errors")
                        .columnName("event_category")
                        .type(DbColumnType.VARCHAR)
                        .size(225)
                        .build())
        );
        assertEquals(
                "ALTER TABLE replication_errors ADD COLUMN event_category VARCHAR(225);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.DERBY, ColumnDefinition.builder()
                        .tableName("replication_errors")
                        .columnName("event_category")
                        .type(DbColumnType.VARCHAR)
                        .size(225)
                        .build())
        );
        assertEquals(
                "ALTER TABLE replication_errors ADD event_category VARCHAR2(225);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.ORACLE, ColumnDefinition.builder()
                        .tableName("replication_errors")
                        .columnName("event_category")
                        .type(DbColumnType.VARCHAR)
                        .size(225)
                        .build())
        );
        assertEquals(
                "ALTER TABLE replication_errors ADD event_category VARCHAR(225);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MSSQL, ColumnDefinition.builder()
                        .tableName("replication_errors")
                        .columnName("event_category")
                        .type(DbColumnType.VARCHAR)
                        .size(225)
                        .build())
        );
        assertEquals(
                "ALTER TABLE replication_errors ADD COLUMN event_category VARCHAR(225);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.POSTGRESQL, ColumnDefinition.builder()
                        .tableName("replication_errors")
                        .columnName("event_category")
                        .type(DbColumnType.VARCHAR)
                        .size(225)
                        .build())
        );
    }

    /**
     * A default containing hyphens is quoted exactly like a plain word, so those characters get no
     * escaping.
     */
    @Test
    void addBuildsRepoColumn() {
        assertEquals(
                "ALTER TABLE builds ADD repo VARCHAR(64) NOT NULL DEFAULT 'artifactory-build-info';",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MYSQL, ColumnDefinition.builder()
                        .tableName("builds")
                        .columnName("repo")
                        .type(DbColumnType.VARCHAR)
                        .size(64)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue("artifactory-build-info")
                        .build())
        );
        assertEquals(
                "ALTER TABLE builds ADD repo VARCHAR(64) NOT NULL DEFAULT 'artifactory-build-info';",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MARIADB, ColumnDefinition.builder()
                        .tableName("builds")
                        .columnName("repo")
                        .type(DbColumnType.VARCHAR)
                        .size(64)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue("artifactory-build-info")
                        .build())
        );
        assertEquals(
                "ALTER TABLE builds ADD COLUMN repo VARCHAR(64) NOT NULL DEFAULT 'artifactory-build-info';",
                PreDefinedConverters.generateCreateColumnStmt(DbType.DERBY, ColumnDefinition.builder()
                        .tableName("builds")
                        .columnName("repo")
                        .type(DbColumnType.VARCHAR)
                        .size(64)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue("artifactory-build-info")
                        .build())
        );
        // ORACLE: VARCHAR2(64), then the quoted default, then NOT NULL.
        assertEquals(
                "ALTER TABLE builds ADD repo VARCHAR2(64) DEFAULT 'artifactory-build-info' NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.ORACLE, ColumnDefinition.builder()
                        .tableName("builds")
                        .columnName("repo")
                        .type(DbColumnType.VARCHAR)
                        .size(64)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue("artifactory-build-info")
                        .build())
        );
        assertEquals(
                "ALTER TABLE builds ADD repo VARCHAR(64) NOT NULL DEFAULT 'artifactory-build-info';",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MSSQL, ColumnDefinition.builder()
                        .tableName("builds")
                        .columnName("repo")
                        .type(DbColumnType.VARCHAR)
                        .size(64)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue("artifactory-build-info")
                        .build())
        );
        // POSTGRESQL: ADD COLUMN, then the quoted default, then NOT NULL.
        assertEquals(
                "ALTER TABLE builds ADD COLUMN repo VARCHAR(64) DEFAULT 'artifactory-build-info' NOT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.POSTGRESQL, ColumnDefinition.builder()
                        .tableName("builds")
                        .columnName("repo")
                        .type(DbColumnType.VARCHAR)
                        .size(64)
                        .notNull(true)
                        .hasDefault(true)
                        .defaultValue("artifactory-build-info")
                        .build())
        );
    }

    /**
     * CHAR is a sized type whose name ORACLE does not change: every dialect, ORACLE included,
     * renders CHAR(32).
     */
    @Test
    void addPropsMd5Column() {
        assertEquals(
                "ALTER TABLE node_meta_infos ADD props_md5 CHAR(32);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MYSQL, ColumnDefinition.builder()
                        .tableName("node_meta_infos")
                        .columnName("props_md5")
                        .type(DbColumnType.CHAR)
                        .size(32)
                        .build())
        );
        assertEquals(
                "ALTER TABLE node_meta_infos ADD props_md5 CHAR(32);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MARIADB, ColumnDefinition.builder()
                        .tableName("node_meta_infos")
                        .columnName("props_md5")
                        .type(DbColumnType.CHAR)
                        .size(32)
                        .build())
        );
        assertEquals(
                "ALTER TABLE node_meta_infos ADD COLUMN props_md5 CHAR(32);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.DERBY, ColumnDefinition.builder()
                        .tableName("node_meta_infos")
                        .columnName("props_md5")
                        .type(DbColumnType.CHAR)
                        .size(32)
                        .build())
        );
        // ORACLE keeps CHAR and the short ADD form, unlike its VARCHAR to VARCHAR2 swap.
        assertEquals(
                "ALTER TABLE node_meta_infos ADD props_md5 CHAR(32);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.ORACLE, ColumnDefinition.builder()
                        .tableName("node_meta_infos")
                        .columnName("props_md5")
                        .type(DbColumnType.CHAR)
                        .size(32)
                        .build())
        );
        assertEquals(
                "ALTER TABLE node_meta_infos ADD props_md5 CHAR(32);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MSSQL, ColumnDefinition.builder()
                        .tableName("node_meta_infos")
                        .columnName("props_md5")
                        .type(DbColumnType.CHAR)
                        .size(32)
                        .build())
        );
        assertEquals(
                "ALTER TABLE node_meta_infos ADD COLUMN props_md5 CHAR(32);",
                PreDefinedConverters.generateCreateColumnStmt(DbType.POSTGRESQL, ColumnDefinition.builder()
                        .tableName("node_meta_infos")
                        .columnName("props_md5")
                        .type(DbColumnType.CHAR)
                        .size(32)
                        .build())
        );
    }

    /**
     * Here defaultValue(null) is called without hasDefault(true), yet every dialect still expects
     * DEFAULT NULL. In varcharWithSize, defaultValue is never called and no DEFAULT clause
     * appears. So calling defaultValue at all, even with null, is enough to produce the clause,
     * and changes to how the builder or generator decides a default exists must keep these two
     * cases distinct.
     */
    @Test
    void addBuildModulesTypeColumn() {
        assertEquals(
                "ALTER TABLE build_modules ADD type VARCHAR(64) DEFAULT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MYSQL, ColumnDefinition.builder()
                        .tableName("build_modules")
                        .columnName("type")
                        .type(DbColumnType.VARCHAR)
                        .size(64)
                        .defaultValue(null)
                        .build())
        );
        assertEquals(
                "ALTER TABLE build_modules ADD type VARCHAR(64) DEFAULT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MARIADB, ColumnDefinition.builder()
                        .tableName("build_modules")
                        .columnName("type")
                        .type(DbColumnType.VARCHAR)
                        .size(64)
                        .defaultValue(null)
                        .build())
        );
        assertEquals(
                "ALTER TABLE build_modules ADD COLUMN type VARCHAR(64) DEFAULT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.DERBY, ColumnDefinition.builder()
                        .tableName("build_modules")
                        .columnName("type")
                        .type(DbColumnType.VARCHAR)
                        .size(64)
                        .defaultValue(null)
                        .build())
        );
        // ORACLE: VARCHAR2(64) DEFAULT NULL, the same output as when hasDefault is set explicitly.
        assertEquals(
                "ALTER TABLE build_modules ADD type VARCHAR2(64) DEFAULT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.ORACLE, ColumnDefinition.builder()
                        .tableName("build_modules")
                        .columnName("type")
                        .type(DbColumnType.VARCHAR)
                        .size(64)
                        .defaultValue(null)
                        .build())
        );
        assertEquals(
                "ALTER TABLE build_modules ADD type VARCHAR(64) DEFAULT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.MSSQL, ColumnDefinition.builder()
                        .tableName("build_modules")
                        .columnName("type")
                        .type(DbColumnType.VARCHAR)
                        .size(64)
                        .defaultValue(null)
                        .build())
        );
        assertEquals(
                "ALTER TABLE build_modules ADD COLUMN type VARCHAR(64) DEFAULT NULL;",
                PreDefinedConverters.generateCreateColumnStmt(DbType.POSTGRESQL, ColumnDefinition.builder()
                        .tableName("build_modules")
                        .columnName("type")
                        .type(DbColumnType.VARCHAR)
                        .size(64)
                        .defaultValue(null)
                        .build())
        );
    }

    /**
     * The rename-column arguments are (dialect, table, old name, column type, new name). Only the
     * MYSQL and MARIADB CHANGE form restates the column type, copying the string as given. The
     * other four dialects ignore it, but a value must still be passed.
     */
    @Test
    void renameColumn() {
        // MYSQL: "CHANGE old new type", so replication_key becomes operation_key with VARCHAR(255)
        // repeated.
        assertEquals(
                "ALTER TABLE replication_errors CHANGE replication_key operation_key VARCHAR(255);",
                PreDefinedConverters.generateRenameColumnStatement(DbType.MYSQL, "replication_errors", "replication_key", "VARCHAR(255)", "operation_key")
        );
        assertEquals(
                "ALTER TABLE replication_errors CHANGE replication_key operation_key VARCHAR(255);",
                PreDefinedConverters.generateRenameColumnStatement(DbType.MARIADB, "replication_errors", "replication_key", "VARCHAR(255)", "operation_key")
        );
        // DERBY uses a standalone RENAME COLUMN with the table-qualified old name
        // "replication_errors.replication_key" and no ALTER TABLE prefix.
        assertEquals(
                "RENAME COLUMN replication_errors.replication_key TO operation_key;",
                PreDefinedConverters.generateRenameColumnStatement(DbType.DERBY, "replication_errors", "replication_key", "VARCHAR(255)", "operation_key")
        );
        // ORACLE and POSTGRESQL share the form ALTER TABLE ... RENAME COLUMN old TO new.
        assertEquals(
                "ALTER TABLE replication_errors RENAME COLUMN replication_key TO operation_key;",
                PreDefinedConverters.generateRenameColumnStatement(DbType.ORACLE, "replication_errors", "replication_key", "VARCHAR(255)", "operation_key")
        );
        // MSSQL calls the sp_rename procedure through exec. The qualified old name and the new
        // name are single-quoted string arguments, and a third argument, 'COLUMN', gives the
        // object kind.
        assertEquals(
                "exec sp_rename 'replication_errors.replication_key', 'operation_key', 'COLUMN';",
                PreDefinedConverters.generateRenameColumnStatement(DbType.MSSQL, "replication_errors", "replication_key", "VARCHAR(255)", "operation_key")
        );
        assertEquals(
                "ALTER TABLE replication_errors RENAME COLUMN replication_key TO operation_key;",
                PreDefinedConverters.generateRenameColumnStatement(DbType.POSTGRESQL, "replication_errors", "replication_key", "VARCHAR(255)", "operation_key")
        );
    }

    /**
     * Rename-table takes the old and new table names after the dialect. No type is needed because
     * nothing is restated.
     */
    @Test
    void renameTable() {
        // MYSQL: "RENAME TABLE old TO new;".
        assertEquals(
                "RENAME TABLE replication_errors TO node_events_errors;",
                PreDefinedConverters.generateRenameTableStatement(DbType.MYSQL, "replication_errors", "node_events_errors")
        );
        assertEquals(
                "RENAME TABLE replication_errors TO node_events_errors;",
                PreDefinedConverters.generateRenameTableStatement(DbType.MARIADB, "replication_errors", "node_events_errors")
        );
        // For tables, DERBY uses the same RENAME TABLE form as MYSQL and MARIADB, while for
        // columns it has its own form.
        assertEquals(
                "RENAME TABLE replication_errors TO node_events_errors;",
                PreDefinedConverters.generateRenameTableStatement(DbType.DERBY, "replication_errors", "node_events_errors")
        );
        // ORACLE leaves out the TABLE keyword: "RENAME old TO new;".
        assertEquals(
                "RENAME replication_errors TO node_events_errors;",
                PreDefinedConverters.generateRenameTableStatement(DbType.ORACLE, "replication_errors", "node_events_errors")
        );
        // MSSQL again uses exec sp_rename, here with two quoted names and no object-kind argument.
        assertEquals(
                "exec sp_rename 'replication_errors', 'node_events_errors';",
                PreDefinedConverters.generateRenameTableStatement(DbType.MSSQL, "replication_errors", "node_events_errors")
        );
        // POSTGRESQL renames through ALTER TABLE old RENAME TO new.
        assertEquals(
                "ALTER TABLE replication_errors RENAME TO node_events_errors;",
                PreDefinedConverters.generateRenameTableStatement(DbType.POSTGRESQL, "replication_errors", "node_events_errors")
        );
    }

    /**
     * The default value is inserted as given, with no quoting: the argument "defaultValue" appears
     * as bare defaultValue in every statement. Unlike generateCreateColumnStmt, this call needs an
     * already formatted SQL literal from the caller.
     */
    @Test
    void alterColumnDefaultValue() {
        // MYSQL: ALTER name SET DEFAULT value, without the COLUMN keyword.
        assertEquals(
                "ALTER TABLE table_name ALTER column_name SET DEFAULT defaultValue;",
                PreDefinedConverters.generateAddColumnDefaultValueStatement(DbType.MYSQL, "table_name", "column_name", "defaultValue")
        );
        // DERBY: ALTER name DEFAULT value, without SET.
        assertEquals(
                "ALTER TABLE table_name ALTER column_name DEFAULT defaultValue;",
                PreDefinedConverters.generateAddColumnDefaultValueStatement(DbType.DERBY, "table_name", "column_name", "defaultValue")
        );
        // ORACLE: MODIFY name DEFAULT value.
        assertEquals(
                "ALTER TABLE table_name MODIFY column_name DEFAULT defaultValue;",
                PreDefinedConverters.generateAddColumnDefaultValueStatement(DbType.ORACLE, "table_name", "column_name", "defaultValue")
        );
        // MSSQL adds a named default constraint. The name is "df_" + table + "_" + column, so
        // table_name and column_name give df_table_name_column_name, and the column follows FOR at
        // the end.
        assertEquals(
                "ALTER TABLE table_name ADD CONSTRAINT df_table_name_column_name DEFAULT defaultValue FOR column_name;",
                PreDefinedConverters.generateAddColumnDefaultValueStatement(DbType.MSSQL, "table_name", "column_name", "defaultValue")
        );
        // POSTGRESQL: ALTER COLUMN name SET DEFAULT value.
        assertEquals(
                "ALTER TABLE table_name ALTER COLUMN column_name SET DEFAULT defaultValue;",
                PreDefinedConverters.generateAddColumnDefaultValueStatement(DbType.POSTGRESQL, "table_name", "column_name", "defaultValue")
        );
    }

    /**
     * The final boolean means nullable: true gives NULL or DROP NOT NULL, and false gives NOT NULL
     * or SET NOT NULL. The type string is repeated only where the column definition is restated:
     * MYSQL, MARIADB and ORACLE through MODIFY, and MSSQL through ALTER COLUMN. DERBY and
     * POSTGRESQL ignore it.
     */
    @Test
    void changeColumnNullability() {
        // MYSQL with true: MODIFY operation_key VARCHAR(255) NULL.
        assertEquals(
                "ALTER TABLE replication_errors MODIFY operation_key VARCHAR(255) NULL;",
                PreDefinedConverters.generateColumnNullabilityStatement(DbType.MYSQL, "replication_errors", "operation_key", "VARCHAR(255)", true)
        );
        assertEquals(
                "ALTER TABLE replication_errors MODIFY operation_key VARCHAR(255) NULL;",
                PreDefinedConverters.generateColumnNullabilityStatement(DbType.MARIADB, "replication_errors", "operation_key", "VARCHAR(255)", true)
        );
        // DERBY: ALTER COLUMN name followed by a bare NULL, with no type.
        assertEquals(
                "ALTER TABLE replication_errors ALTER COLUMN operation_key NULL;",
                PreDefinedConverters.generateColumnNullabilityStatement(DbType.DERBY, "replication_errors", "operation_key", "VARCHAR(255)", true)
        );
        assertEquals(
                "ALTER TABLE replication_errors MODIFY operation_key VARCHAR(255) NULL;",
                PreDefinedConverters.generateColumnNullabilityStatement(DbType.ORACLE, "replication_errors", "operation_key", "VARCHAR(255)", true)
        );
        // MSSQL: ALTER COLUMN with the type repeated, then NULL.
        assertEquals(
                "ALTER TABLE replication_errors ALTER COLUMN operation_key VARCHAR(255) NULL;",
                PreDefinedConverters.generateColumnNullabilityStatement(DbType.MSSQL, "replication_errors", "operation_key", "VARCHAR(255)", true)
        );
        // POSTGRESQL turns nullable true into DROP NOT NULL.
        assertEquals(
                "ALTER TABLE replication_errors ALTER COLUMN operation_key DROP NOT NULL;",
                PreDefinedConverters.generateColumnNullabilityStatement(DbType.POSTGRESQL, "replication_errors", "operation_key", "VARCHAR(255)", true)
        );
        // The second half passes false, so each dialect must emit the NOT NULL variant of the
        // forms above.
        assertEquals(
                "ALTER TABLE node_events_errors MODIFY event_category VARCHAR(255) NOT NULL;",
                PreDefinedConverters.generateColumnNullabilityStatement(DbType.MYSQL, "node_events_errors", "event_category", "VARCHAR(255)", false)
        );
        assertEquals(
                "ALTER TABLE node_events_errors MODIFY event_category VARCHAR(255) NOT NULL;",
                PreDefinedConverters.generateColumnNullabilityStatement(DbType.MARIADB, "node_events_errors", "event_category", "VARCHAR(255)", false)
        );
        // DERBY: ALTER COLUMN name NOT NULL, again with no type.
        assertEquals(
                "ALTER TABLE node_events_errors ALTER COLUMN event_category NOT NULL;",
                PreDefinedConverters.generateColumnNullabilityStatement(DbType.DERBY, "node_events_errors", "event_category", "VARCHAR(255)", false)
        );
        assertEquals(
                "ALTER TABLE node_events_errors MODIFY event_category VARCHAR(255) NOT NULL;",
                PreDefinedConverters.generateColumnNullabilityStatement(DbType.ORACLE, "node_events_errors", "event_category", "VARCHAR(255)", false)
        );
        assertEquals(
                "ALTER TABLE node_events_errors ALTER COLUMN event_category VARCHAR(255) NOT NULL;",
                PreDefinedConverters.generateColumnNullabilityStatement(DbType.MSSQL, "node_events_errors", "event_category", "VARCHAR(255)", false)
        );
        // POSTGRESQL turns nullable false into SET NOT NULL.
        assertEquals(
                "ALTER TABLE node_events_errors ALTER COLUMN event_category SET NOT NULL;",
                PreDefinedConverters.generateColumnNullabilityStatement(DbType.POSTGRESQL, "node_events_errors", "event_category", "VARCHAR(255)", false)
        );
    }

    /**
     * The arguments are table, index name, column list and a map. With one column and an empty
     * Map.of(), every tested dialect produces the same text: the index name, then ON and the
     * table, then the column in parentheses after a space. The map is empty in every case here, so
     * this test does not fix its effect on the output.
     */
    @Test
    void createIndex() {
        // MYSQL: "CREATE INDEX UI_SESSION_ATTRIBUTES_IX1 ON UI_SESSION_ATTRIBUTES (SESSION_ID);",
        // with names emitted unquoted in the case they were given.
        assertEquals(
                "CREATE INDEX UI_SESSION_ATTRIBUTES_IX1 ON UI_SESSION_ATTRIBUTES (SESSION_ID);",
                PreDefinedConverters.generateCreateIndexStatement(DbType.MYSQL, "UI_SESSION_ATTRIBUTES", "UI_SESSION_ATTRIBUTES_IX1", List.of("SESSION_ID"), Map.of())
        );
        assertEquals(
                "CREATE INDEX UI_SESSION_ATTRIBUTES_IX1 ON UI_SESSION_ATTRIBUTES (SESSION_ID);",
                PreDefinedConverters.generateCreateIndexStatement(DbType.MARIADB, "UI_SESSION_ATTRIBUTES", "UI_SESSION_ATTRIBUTES_IX1", List.of("SESSION_ID"), Map.of())
        );
        assertEquals(
                "CREATE INDEX UI_SESSION_ATTRIBUTES_IX1 ON UI_SESSION_ATTRIBUTES (SESSION_ID);",
                PreDefinedConverters.generateCreateIndexStatement(DbType.DERBY, "UI_SESSION_ATTRIBUTES", "UI_SESSION_ATTRIBUTES_IX1", List.of("SESSION_ID"), Map.of())
        );
        assertEquals(
                "CREATE INDEX UI_SESSION_ATTRIBUTES_IX1 ON UI_SESSION_ATTRIBUTES (SESSION_ID);",
                PreDefinedConverters.generateCreateIndexStatement(DbType.ORACLE, "UI_SESSION_ATTRIBUTES", "UI_SESSION_ATTRIBUTES_IX1", List.of("SESSION_ID"), Map.of())
        );
        assertEquals(
                "CREATE INDEX UI_SESSION_ATTRIBUTES_IX1 ON UI_SESSION_ATTRIBUTES (SESSION_ID);",
                PreDefinedConverters.generateCreateIndexStatement(DbType.MSSQL, "UI_SESSION_ATTRIBUTES", "UI_SESSION_ATTRIBUTES_IX1", List.of("SESSION_ID"), Map.of())
        );
        assertEquals(
                "CREATE INDEX UI_SESSION_ATTRIBUTES_IX1 ON UI_SESSION_ATTRIBUTES (SESSION_ID);",
                PreDefinedConverters.generateCreateIndexStatement(DbType.POSTGRESQL, "UI_SESSION_ATTRIBUTES", "UI_SESSION_ATTRIBUTES_IX1", List.of("SESSION_ID"), Map.of())
        );
    }
}
