/*
 * Builds PreDefinedDbConverter instances for common schema changes: indexes, constraints,
 * defaults, nullability, column size, and adding, renaming or dropping columns and tables. Each
 * public factory first folds the caller's conditions into one BiPredicate with joinConditions,
 * then ANDs on a PreDefinedConditions check such as "column not present" or "index absent". It
 * then passes three things to the converter: a lambda that turns a DbType into SQL, the combined
 * condition, and a readable description. The SQL lambdas load a classpath template through
 * getConversionTemplate and fill it either with String.format arguments or by replacing
 * $-placeholders. Template loading happens inside those lambdas, not while the factory method
 * runs.
 */
package org.jalrenor.converter.util;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.ResourceUtils;
import org.jalrenor.converter.predefined.PreDefinedDbConverter;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.util.DbUtils;

/**
 * Util class that provides methods for commonly used DB conversions.
 */
@Slf4j
public final class PreDefinedConverters {
    /**
     * Template key shared by alterColumnNullability's SQL generator; it resolves to
     * alter_column_nullability.tpl under the template folders.
     */
    private static final String ALTER_COLUMN_NULLABILITY_TEMPLATE_NAME = "alter_column_nullability";

    /**
     * Throwing here, rather than leaving the constructor empty, also blocks instantiation through
     * reflection.
     */
    private PreDefinedConverters() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Passes null overrides, so calculateColumnNamesToJoin falls back to columnNames for every
     * DbType.
     */
    @SafeVarargs
    public static PreDefinedDbConverter createIndex(String tableName, String indexName, List<String> columnNames, BiPredicate<Connection, DbType>... conditions) {
        return createIndex(tableName, indexName, columnNames, null, conditions);
    }

    @SafeVarargs
    public static PreDefinedDbConverter createIndex(String tableName, String indexName, List<String> columnNames,
                                                    Map<DbType, List<String>> overrideColumnNames,
                                                    BiPredicate<Connection, DbType>... conditions) {
        // BiPredicate.and short-circuits, so the order is caller conditions, then each column's
        // existence, then index absence; the first false stops later database checks. For columns
        // [a, b] the chain is conditions && a exists && b exists && index absent.
        BiPredicate<Connection, DbType> condition = joinConditions(Arrays.stream(conditions));
        for (String columnName : columnNames) {
            condition = condition.and(PreDefinedConditions.columnExists(tableName, columnName));
        }
        condition = condition.and(PreDefinedConditions.indexNotExists(tableName, indexName, columnNames));
        // The description always lists the original columnNames, even when an override list is
        // used for the generated SQL.
        return new PreDefinedDbConverter(dbType -> generateCreateIndexStatement(dbType, tableName, indexName, columnNames, overrideColumnNames),
                condition, String.format("Create index `%s` for `%s` on `%s` field.", indexName, tableName, String.join(",", columnNames)));
    }

    @SafeVarargs
    public static PreDefinedDbConverter createUniqueIndex(String tableName, String indexName, List<String> columnNames, BiPredicate<Connection, DbType>... conditions) {
        return createUniqueIndex(tableName, indexName, columnNames, null, conditions);
    }

    @SafeVarargs
    public static PreDefinedDbConverter createUniqueIndex(String tableName, String indexName, List<String> columnNames,
                                                          Map<DbType, List<String>> overrideColumnNames,
                                                          BiPredicate<Connection, DbType>... conditions) {
        // Unlike createIndex, only the index-absence check is appended here; column existence is
        // not checked.
        BiPredicate<Connection, DbType> condition = joinConditions(Arrays.stream(conditions)).and(PreDefinedConditions.indexNotExists(tableName, indexName, columnNames));
        return new PreDefinedDbConverter(dbType -> {
            // Resolved per call, so one converter can emit different column lists for different
            // databases.
            List<String> columnNamesToJoin = calculateColumnNamesToJoin(columnNames, overrideColumnNames, dbType);
            // The template receives three positional arguments in this order: index name, table
            // name, comma-joined columns.
            return String.format(getConversionTemplate(dbType, "create_unique_index"), indexName, tableName, String.join(",", columnNamesToJoin));
        }, condition, String.format("Create unique index `%s` for `%s` on `%s` field.", indexName, tableName, String.join(",", columnNames)));
    }

    @SafeVarargs
    public static PreDefinedDbConverter dropConstraint(String tableName, String constraintName, BiPredicate<Connection, DbType>... conditions) {
        // Only table existence is checked; the condition does not look at whether the constraint
        // itself exists.
        BiPredicate<Connection, DbType> condition = joinConditions(Arrays.stream(conditions))
                .and(PreDefinedConditions.tableExists(tableName));
        return new PreDefinedDbConverter(dbType -> String.format(getConversionTemplate(dbType, "drop_constraint"),
                tableName, constraintName), condition, String.format("Drop constraint `%s` for `%s`.", constraintName, tableName));
    }

    @SafeVarargs
    public static PreDefinedDbConverter dropDefault(String tableName, String columnName, BiPredicate<Connection, DbType>... conditions) {
        // The drop is gated on the column currently having a default, so running the converter
        // again is skipped once the default is gone.
        BiPredicate<Connection, DbType> condition = joinConditions(Arrays.stream(conditions))
                .and(PreDefinedConditions.isColumnHasDefaultValue(tableName, columnName));
        return new PreDefinedDbConverter(dbType -> generateDropColumnString(dbType, tableName, columnName),
                condition, String.format("Drop default value of `%s` for `%s`.", columnName, tableName));
    }

    /**
     * The MSSQL drop_default template takes four positional arguments (table, column, table,
     * table); other databases take two. String.format ignores surplus arguments but throws if a
     * template asks for more than it is given.
     */
    private static String generateDropColumnString(DbType dbType, String tableName, String columnName) {
        String template = getConversionTemplate(dbType, "drop_default");
        if (dbType == DbType.MSSQL) {
            return String.format(template, tableName, columnName, tableName, tableName);
        }
        return String.format(template, tableName, columnName);
    }

    @SafeVarargs
    public static PreDefinedDbConverter dropIndex(String tableName, String indexName, List<String> columnNames, BiPredicate<Connection, DbType>... conditions) {
        // The index-existence check receives the column list as well as the name, so matching can
        // depend on either.
        BiPredicate<Connection, DbType> condition = joinConditions(Arrays.stream(conditions)).and(PreDefinedConditions.indexExists(tableName, indexName, columnNames));
        return new PreDefinedDbConverter(dbType -> String.format(getConversionTemplate(dbType, "drop_index"), indexName, tableName), condition, String.format("Drop index `%s` for `%s`.", indexName, tableName));
    }

    @SafeVarargs
    public static PreDefinedDbConverter dropTable(String tableName, BiPredicate<Connection, DbType>... conditions) {
        BiPredicate<Connection, DbType> condition = joinConditions(Arrays.stream(conditions))
                .and(PreDefinedConditions.tableExists(tableName));
        // Uses a fixed statement instead of a template, so the SQL is identical for every DbType.
        return new PreDefinedDbConverter(dbType -> String.format("DROP TABLE %s;", tableName),
                condition, String.format("Drop table `%s`.", tableName));
    }

    @SafeVarargs
    public static PreDefinedDbConverter alterColumnNullability(String tableName, String columnName, String columnType, boolean nullable, BiPredicate<Connection, DbType>... conditions) {
        BiPredicate<Connection, DbType> condition = joinConditions(Arrays.stream(conditions));
        // The check requires the opposite of the target state. Asking for nullable=true runs only
        // while the column is NOT NULL, and vice versa, which turns an already-applied change into
        // a no-op.
        if (nullable) {
            condition = condition.and(PreDefinedConditions.isColumnNotNullable(tableName, columnName));
        } else {
            condition = condition.and(PreDefinedConditions.isColumnNullable(tableName, columnName));
        }
        return new PreDefinedDbConverter(dbType -> generateColumnNullabilityStatement(dbType, tableName, columnName, columnType, nullable),
                condition, String.format("Change column `%s` on `%s` as %s.", columnName, tableName, (nullable ? "NULL" : "NOT NULL")));
    }

    @SafeVarargs
    public static PreDefinedDbConverter alterColumnSize(String tableName, String columnName, Integer columnSize, BiPredicate<Connection, DbType>... conditions) {
        // Applies only when the current size differs from columnSize; the template receives table,
        // column and size in that order.
        BiPredicate<Connection, DbType> condition = joinConditions(Arrays.stream(conditions))
                .and(PreDefinedConditions.columnSizeNotMatch(tableName, columnName, columnSize));
        return new PreDefinedDbConverter(
                dbType -> String.format(getConversionTemplate(dbType, "alter_column_size"),
                        tableName, columnName, columnSize),
                condition, String.format("Change size of `%s` on `%s` to %s.", columnName, tableName, columnSize));
    }

    @SafeVarargs
    public static PreDefinedDbConverter addColumnDefaultValue(String tableName, String columnName, String defaultValue, BiPredicate<Connection, DbType>... conditions) {
        // Gated on the column having no default at present, so an existing default is left
        // untouched by this converter.
        BiPredicate<Connection, DbType> condition = joinConditions(Arrays.stream(conditions))
                .and(PreDefinedConditions.isColumnDoesntHaveDefaultValue(tableName, columnName));
        return new PreDefinedDbConverter(dbType -> generateAddColumnDefaultValueStatement(dbType, tableName, columnName, defaultValue),
                condition, String.format("Change default value of `%s` on `%s` to %s.", columnName, tableName, defaultValue));
    }

    @SafeVarargs
    public static PreDefinedDbConverter addColumn(ColumnDefinition columnDefinition, BiPredicate<Connection, DbType>... conditions) {
        // Table and column names come from the ColumnDefinition, so the existence check and the
        // generated SQL target the same column.
        BiPredicate<Connection, DbType> condition = joinConditions(Arrays.stream(conditions))
                .and(PreDefinedConditions.columnNotExists(columnDefinition.getTableName(), columnDefinition.getColumnName()));
        return new PreDefinedDbConverter(
                dbType -> generateCreateColumnStmt(dbType, columnDefinition),
                condition
                , String.format("Add column `%s` to table `%s`.", columnDefinition.getColumnName(), columnDefinition.getTableName()));
    }

    @SafeVarargs
    public static PreDefinedDbConverter addConstraintForeignKey(String tableName, String constraintName, String foreignKeyName,
                                                                String referencesTableName, String referencesColumnName, BiPredicate<Connection, DbType>... conditions) {
        // Absence is checked by constraint name. The template gets five positional arguments:
        // table, constraint, FK column, referenced table, referenced column.
        BiPredicate<Connection, DbType> condition = joinConditions(Arrays.stream(conditions))
                .and(PreDefinedConditions.foreignKeyNotExists(tableName, constraintName));
        return new PreDefinedDbConverter(
                dbType -> String.format(getConversionTemplate(dbType, "add_constraint_foreign_key"),
                        tableName, constraintName, foreignKeyName, referencesTableName, referencesColumnName),
                condition
                , String.format("Creating foreign key constraint '%s' on table '%s'.", constraintName, tableName));
    }

    @SafeVarargs
    public static PreDefinedDbConverter renameColumn(String tableName, String oldColumnName, String newColumnName, String newColumnType, BiPredicate<Connection, DbType>... conditions) {
        // Both checks are needed: the old column must still exist and the new name must be free.
        // After a successful rename the first check fails, so the step is not repeated.
        BiPredicate<Connection, DbType> condition = joinConditions(Arrays.stream(conditions))
                .and(PreDefinedConditions.columnExists(tableName, oldColumnName))
                .and(PreDefinedConditions.columnNotExists(tableName, newColumnName));
        return new PreDefinedDbConverter(
                dbType -> generateRenameColumnStatement(dbType, tableName, oldColumnName, newColumnType, newColumnName),
                condition,
                String.format("Renaming column '%s.%s' to '%s' with type '%s'.", tableName, oldColumnName, newColumnName, newColumnType));
    }

    @SafeVarargs
    public static PreDefinedDbConverter renameTable(String tableName, String newTableName, BiPredicate<Connection, DbType>... conditions) {
        // Same pattern as renameColumn: the source table must exist and the target name must be
        // unused.
        BiPredicate<Connection, DbType> condition = joinConditions(Arrays.stream(conditions))
                .and(PreDefinedConditions.tableExists(tableName))
                .and(PreDefinedConditions.tableNotExists(newTableName));
        return new PreDefinedDbConverter(
                dbType -> generateRenameTableStatement(dbType, tableName, newTableName), condition,
                String.format("Renaming table '%s' to '%s'.", tableName, newTableName));
    }

    @SafeVarargs
    public static PreDefinedDbConverter addConstraintPrimaryKey(String tableName, String constraintName, String primaryKeyName, BiPredicate<Connection, DbType>... conditions) {
        // Absence is checked by constraint name; the template gets table, constraint name and key
        // column in that order.
        BiPredicate<Connection, DbType> condition = joinConditions(Arrays.stream(conditions))
                .and(PreDefinedConditions.primaryKeyNotExists(tableName, constraintName));
        return new PreDefinedDbConverter(
                dbType -> String.format(getConversionTemplate(dbType, "add_constraint_primary_key"),
                        tableName, constraintName, primaryKeyName),
                condition
                , String.format("Creating primary key constraint '%s' on table '%s'.", constraintName, tableName));
    }

    @VisibleForTesting
    static String generateCreateColumnStmt(DbType dbType, ColumnDefinition columnDefinition) {
        // The template name is built from two flags, giving four variants. For example,
        // notNull=true and hasDefault=false gives "add_column_not_null", and both true gives
        // "add_column_not_null_with_default".
        StringBuilder templateName = new StringBuilder("add_column");
        if (columnDefinition.isNotNull()) {
            templateName.append("_not_null");
        }
        if (columnDefinition.isHasDefault()) {
            templateName.append("_with_default");
        }
        String template = getConversionTemplate(dbType, templateName.toString());
        // String.replace substitutes every literal occurrence, so a template may use a placeholder
        // more than once.
        template = template.replace("$TABLE_NAME", columnDefinition.getTableName());
        template = template.replace("$COLUMN_NAME", columnDefinition.getColumnName());
        // The type text is database specific, for example VARCHAR(255) versus VARCHAR2(255) on
        // Oracle; see dbSpecificTypeDefinition.
        template = template.replace("$COLUMN_TYPE_SIZE", dbSpecificTypeDefinition(columnDefinition, dbType));
        if (columnDefinition.isHasDefault()) {
            template = template.replace("$DEFAULT_VALUE", wrapDefaultValue(columnDefinition));
        } else {
            // Blanking the placeholder keeps a literal "$DEFAULT_VALUE" out of the SQL when a
            // template variant still contains it.
            template = template.replace("$DEFAULT_VALUE", "");
        }
        return template;
    }

    @VisibleForTesting
    static String generateRenameColumnStatement(DbType dbType, String tableName, String oldColumnName, String columnDataType, String newColumnName) {
        // The old and new column names are substituted by placeholder rather than position, so
        // each database's template can order them freely.
        String template = getConversionTemplate(dbType, "rename_column");
        template = template.replace("$TABLE_NAME", tableName);
        template = template.replace("$OLD_COLUMN_NAME", oldColumnName);
        template = template.replace("$NEW_COLUMN_NAME", newColumnName);
        // Only the MySQL and MariaDB templates are filled with the column type; for other
        // databases any $DATA_TYPE text stays untouched.
        if (dbType == DbType.MYSQL || dbType == DbType.MARIADB) {
            template = template.replace("$DATA_TYPE", columnDataType);
        }
        return template;
    }

    @VisibleForTesting
    static String generateRenameTableStatement(DbType dbType, String tableName, String newTableName) {
        // Works like generateRenameColumnStatement: placeholder replacement on the database's
        // rename_table template.
        String template = getConversionTemplate(dbType, "rename_table");
        template = template.replace("$OLD_TABLE_NAME", tableName);
        template = template.replace("$NEW_TABLE_NAME", newTableName);
        return template;
    }

    @VisibleForTesting
    static String generateAddColumnDefaultValueStatement(@NonNull DbType dbType, @NonNull String tableName, @NonNull String columnName, @NonNull String defaultValue) {
        String template = getConversionTemplate(dbType, "add_column_default_value");
        template = template.replace("$TABLE_NAME", tableName);
        template = template.replace("$COLUMN_NAME", columnName);
        // defaultValue is inserted verbatim with no quoting, so a caller must supply a ready SQL
        // literal such as 'abc' or 0.
        template = template.replace("$DEFAULT_VALUE", defaultValue);

        return template;
    }

    @VisibleForTesting
    static String generateColumnNullabilityStatement(DbType dbType, String tableName, String columnName, String columnType, boolean nullable) {
        String template = getConversionTemplate(dbType, ALTER_COLUMN_NULLABILITY_TEMPLATE_NAME);
        String ret;
        // The templates differ in arity and meaning per database. Derby gets NULL/NOT NULL as the
        // third argument. MySQL, MSSQL, MariaDB and Oracle get the column type plus NULL/NOT NULL.
        // PostgreSQL gets DROP for nullable=true and SET for false. Any other DbType throws.
        switch (dbType) {
            case DERBY:
                ret = String.format(template, tableName, columnName, (nullable ? "NULL" : "NOT NULL"));
                break;
            case MYSQL:
            case MSSQL:
            case MARIADB:
            case ORACLE:
                ret = String.format(template, tableName, columnName, columnType, (nullable ? "NULL" : "NOT NULL"));
                break;
            case POSTGRESQL:
                ret = String.format(template, tableName, columnName, (nullable ? "DROP" : "SET"));
                break;
            default:
                throw new IllegalArgumentException("Provide behaviour for DbType " + dbType);
        }
        return ret;
    }

    @VisibleForTesting
    static String generateCreateIndexStatement(DbType dbType, String tableName, String indexName, List<String> columns, Map<DbType, List<String>> overrideColumnNames) {
        // The override list, when present for this DbType, fully replaces the columns rather than
        // merging with them.
        List<String> columnNamesToJoin = calculateColumnNamesToJoin(columns, overrideColumnNames, dbType);
        return String.format(getConversionTemplate(dbType, "create_index"),
                indexName, tableName, String.join(",", columnNamesToJoin));
    }

    private static String wrapDefaultValue(ColumnDefinition columnDefinition) {
        String ret;
        // Numeric defaults are rendered with String.valueOf, so 42 becomes 42 and a null value
        // becomes the text "null". Text defaults are single-quoted, so abc becomes 'abc', and a
        // null becomes SQL NULL. Any other column type throws, which also makes
        // generateCreateColumnStmt fail when such a column has a default.
        switch (columnDefinition.getType()) {
            case SMALLINT:
            case BIGINT:
                ret = String.valueOf(columnDefinition.getDefaultValue());
                break;
            case VARCHAR:
            case CHAR:
                if (columnDefinition.getDefaultValue() != null) {
                    ret = String.format("'%s'", columnDefinition.getDefaultValue());
                } else {
                    ret = "NULL";
                }
                break;
            default:
                throw new IllegalArgumentException(String.format("Default value for type `%s` not supported", columnDefinition.getType()));
        }
        return ret;
    }

    /**
     * Maps the column type to the SQL type text for the target database. Oracle gets NUMBER and
     * VARCHAR2 forms, and types without a case fall back to the enum constant's name.
     */
    private static String dbSpecificTypeDefinition(ColumnDefinition columnDefinition, DbType dbType) {
        switch (columnDefinition.getType()) {
            case SMALLINT:
                return dbType == DbType.ORACLE ? "NUMBER(5, 0)" : "SMALLINT";
            case BIGINT:
                return dbType == DbType.ORACLE ? "NUMBER(19, 0)" : "BIGINT";
            case VARCHAR: {
                String typeName = dbType == DbType.ORACLE ? "VARCHAR2" : "VARCHAR";
                // Size is formatted with %s, so VARCHAR with size 255 on Oracle becomes
                // VARCHAR2(255).
                return String.format("%s(%s)", typeName, columnDefinition.getSize());
            }
            case CHAR:
                return String.format("CHAR(%s)", columnDefinition.getSize());
            case BLOB:
                // BLOB is the only type with per-database names. MySQL and MariaDB use LONGBLOB,
                // MSSQL uses VARBINARY(MAX), PostgreSQL uses BYTEA, and everything else uses BLOB.
                switch (dbType) {
                    case MYSQL:
                    case MARIADB:
                        return "LONGBLOB";
                    case MSSQL:
                        return "VARBINARY(MAX)";
                    case POSTGRESQL:
                        return "BYTEA";
                    default:
                        return "BLOB";
                }
            default:
                return columnDefinition.getType().name();
        }
    }

    /**
     * The shared default folder is checked first, so a default template shadows any
     * database-specific template with the same name. The database folder is consulted only when no
     * default exists, and the exception reports only the database-specific path. Every call logs
     * at info level and reads the resource again.
     */
    private static String getConversionTemplate(DbType dbType, String templateName) {
        String templatePath = String.format("/templates/default/%s.tpl", templateName);
        log.info("Searching for default DB conversion template at {}", templatePath);
        if (!ResourceUtils.resourceExists(templatePath)) {
            String dbName = DbUtils.getDbTypeNameForSqlResources(dbType);
            templatePath = String.format("/templates/%s/%s.tpl", dbName, templateName);
            log.info("Searching for concrete DB ({}) conversion template at {}", dbName, templatePath);
            if (!ResourceUtils.resourceExists(templatePath)) {
                log.error("Requested predefined DB conversion template not found");
                throw new IllegalArgumentException(String.format("Requested predefined DB conversion template '%s' not found", templatePath));
            }
        }
        return ResourceUtils.getResourceAsString(templatePath);
    }

    private static BiPredicate<Connection, DbType> joinConditions(Stream<BiPredicate<Connection, DbType>> conditions) {
        // Reduction keeps the varargs order left to right, so earlier conditions are evaluated
        // first. With no conditions the stream is empty and the result is an always-true
        // predicate, letting the factories append their built-in checks.
        return conditions.reduce(BiPredicate::and).orElse((x, y) -> true);
    }

    private static List<String> calculateColumnNamesToJoin(List<String> columnNames, Map<DbType, List<String>> overrideColumnNames, DbType dbType) {
        // The override is used only when the map is non-null and has an entry for this DbType. For
        // example, overrides {ORACLE: [x]} with dbType MYSQL returns the original columnNames.
        return overrideColumnNames != null && overrideColumnNames.containsKey(dbType)
                ? overrideColumnNames.get(dbType)
                : columnNames;
    }
}
