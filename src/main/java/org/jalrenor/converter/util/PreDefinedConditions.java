/*
 * Factories for BiPredicate<Connection, DbType> conditions that are evaluated against a live
 * connection and a database type. Most checks delegate to DbUtils and wrap any exception in the
 * unchecked ConditionException so it can leave the lambda. Most negative variants build the
 * positive predicate and negate its result, so an error propagates instead of being read as a
 * negative answer. indexValid returns false on any exception, and enterpriseEdition returns false
 * on SQLException. dbSpecific and executeUnconditional never touch the database.
 */
package org.jalrenor.converter.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.DbType;
import org.jalrenor.storage.util.DbUtils;
import org.jalrenor.storage.util.PostgresqlUtils;

@UtilityClass
@Slf4j
public class PreDefinedConditions {

    /**
     * The metadata is fetched on every test, so one predicate can be reused across connections.
     */
    public static BiPredicate<Connection, DbType> tableExists(String tableName) {
        return (connection, dbType) -> {
            try {
                return DbUtils.tableExists(connection.getMetaData(), dbType, tableName);
            } catch (Exception e) {
                throw new ConditionException(e);
            }
        };
    }

    public static BiPredicate<Connection, DbType> tableNotExists(String tableName) {
        // A new tableExists predicate is built on each test. A ConditionException from it passes
        // through unchanged, so a lookup error never reads as "table absent".
        return (connection, dbType) -> !tableExists(tableName).test(connection, dbType);
    }

    public static BiPredicate<Connection, DbType> viewExists(String viewName) {
        return (connection, dbType) -> {
            try {
                return DbUtils.viewExists(connection.getMetaData(), dbType, viewName);
            } catch (Exception e) {
                throw new ConditionException(e);
            }
        };
    }

    public static BiPredicate<Connection, DbType> viewNotExists(String viewName) {
        return (connection, dbType) -> !viewExists(viewName).test(connection, dbType);
    }

    public static BiPredicate<Connection, DbType> columnExists(String tableName, String columnName) {
        return (connection, dbType) -> {
            try {
                return DbUtils.columnExists(connection.getMetaData(), dbType, tableName, columnName);
            } catch (Exception e) {
                throw new ConditionException(e);
            }
        };
    }

    public static BiPredicate<Connection, DbType> columnNotExists(String tableName, String columnName) {
        return (connection, dbType) -> !columnExists(tableName, columnName).test(connection, dbType);
    }

    public static BiPredicate<Connection, DbType> foreignKeyExists(String tableName, String foreignKeyName) {
        return (connection, dbType) -> {
            try {
                return DbUtils.foreignKeyExists(connection, dbType, tableName, foreignKeyName);
            } catch (Exception e) {
                throw new ConditionException(e);
            }
        };
    }

    public static BiPredicate<Connection, DbType> foreignKeyNotExists(String tableName, String foreignKeyName) {
        return (connection, dbType) -> !foreignKeyExists(tableName, foreignKeyName).test(connection, dbType);
    }

    public static BiPredicate<Connection, DbType> primaryKeyExists(String tableName, String primaryKeyName) {
        return (connection, dbType) -> {
            try {
                return DbUtils.primaryKeyExists(connection, dbType, tableName, primaryKeyName);
            } catch (Exception e) {
                throw new ConditionException(e);
            }
        };
    }

    public static BiPredicate<Connection, DbType> primaryKeyNotExists(String tableName, String primaryKeyName) {
        return (connection, dbType) -> !primaryKeyExists(tableName, primaryKeyName).test(connection, dbType);
    }

    /**
     * Returns true whenever the reported size differs from size. For example, a column of size 255
     * tested against 512 gives true, and tested against 255 gives false.
     */
    public static BiPredicate<Connection, DbType> columnSizeNotMatch(String tableName, String columnName, int size) {
        return (connection, dbType) -> {
            try {
                return DbUtils.getColumnSize(connection.getMetaData(), dbType, tableName, columnName) != size;
            } catch (Exception e) {
                throw new ConditionException(e);
            }
        };
    }

    /**
     * Returns true only if every listed column passes DbUtils.indexExists. Each column is checked
     * separately, and the loop stops at the first miss. An empty column list returns true without
     * any query.
     */
    public static BiPredicate<Connection, DbType> indexExists(String tableName, String indexName, List<String> columnNames) {
        return (connection, dbType) -> {
            try {
                for (String columnName : columnNames) {
                    if (!DbUtils.indexExists(connection, dbType, tableName, columnName, indexName, true)) {
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                throw new ConditionException(e);
            }
        };
    }

    public static BiPredicate<Connection, DbType> extensionExists(String extensionName) {
        return (connection, dbType) -> {
            try {
                return DbUtils.isExtensionExists(connection, dbType, extensionName);
            } catch (Exception e) {
                throw new ConditionException(e);
            }
        };
    }

    /**
     * Unlike the other negative variants, this calls DbUtils directly instead of negating
     * extensionExists, with the same exception wrapping.
     */
    public static BiPredicate<Connection, DbType> extensionNotExists(String extensionName) {
        return (connection, dbType) -> {
            try {
                return !DbUtils.isExtensionExists(connection, dbType, extensionName);
            } catch (Exception e) {
                throw new ConditionException(e);
            }
        };
    }

    /**
     * This is the reverse of indexExists: a single column whose index is reported existing and
     * invalid is enough for true, and an empty list gives false.
     */
    public static BiPredicate<Connection, DbType> indexExistsAndInValid(String indexName, String tableName, List<String> columnNames) {
        return (connection, dbType) -> {
            try {
                for (String columnName : columnNames) {
                    if (DbUtils.indexExistsAndInvalid(connection, dbType, tableName, columnName, indexName)) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                throw new ConditionException(e);
            }
        };
    }

    /**
     * The dbType is ignored and PostgresqlUtils is queried whatever the database is. Any exception
     * gives false instead of a ConditionException.
     */
    public static BiPredicate<Connection, DbType> indexValid(String indexName) {
        return (connection, dbType) -> {
            try {
                return PostgresqlUtils.isIndexValid(connection, indexName);
            } catch (Exception e) {
                return false;
            }
        };
    }

    public static BiPredicate<Connection, DbType> indexNotExists(String tableName, String indexName, List<String> columnNames) {
        // Negates the all-columns check, so it is true as soon as any listed column lacks the
        // index. With an empty list it is false.
        return (connection, dbType) -> !indexExists(tableName, indexName, columnNames).test(connection, dbType);
    }

    public static BiPredicate<Connection, DbType> dbSpecific(DbType... desiredDbTypes) {
        // The set is built on every test. Set.of throws on a duplicate or null type, so
        // dbSpecific(MSSQL, MSSQL) fails when the predicate is tested, not when it is created.
        return (connection, dbType) -> Set.of(desiredDbTypes).contains(dbType);
    }

    @NonNull
    public static BiPredicate<Connection, DbType> isColumnHasDefaultValue(@NonNull String tableName, @NonNull String columnName) {
        return (connection, dbType) -> {
            try {
                return DbUtils.isColumnHasDefaultValue(connection.getMetaData(), dbType, tableName, columnName);
            } catch (Exception e) {
                throw new ConditionException(e);
            }
        };
    }

    @NonNull
    public static BiPredicate<Connection, DbType> isColumnDoesntHaveDefaultValue(@NonNull String tableName, @NonNull String columnName) {
        return (connection, dbType) -> !isColumnHasDefaultValue(tableName, columnName).test(connection, dbType);
    }

    public static BiPredicate<Connection, DbType> isColumnNullable(String tableName, String columnName) {
        return (connection, dbType) -> {
            try {
                return DbUtils.isColumnNullable(connection.getMetaData(), dbType, tableName, columnName);
            } catch (Exception e) {
                throw new ConditionException(e);
            }
        };
    }

    public static BiPredicate<Connection, DbType> isColumnNotNullable(String tableName, String columnName) {
        return (connection, dbType) -> !isColumnNullable(tableName, columnName).test(connection, dbType);
    }


    /**
     * Returns true without using the connection or the type.
     */
    public static BiPredicate<Connection, DbType> executeUnconditional() {
        return (connection, dbType) -> true;
    }

    /**
     * Condition that checks if the SQL Server database is using Enterprise edition.
     * For MSSQL databases, checks the actual database edition.
     * For non-MSSQL databases, logs a warning and returns false.
     *
     * @return true if MSSQL database is Enterprise edition, false otherwise
     */
    public static BiPredicate<Connection, DbType> enterpriseEdition() {
        // Only MSSQL is queried. Every other type logs a warning and returns false on each test.
        return (connection, dbType) -> {
            if (dbType != DbType.MSSQL) {
                log.warn("The enterprise edition condition is only applicable for MSSQL databases. Current database type: {}", dbType);
                return false;
            }
            
            try {
                // Query SQL Server to check the product edition
                String query = "SELECT SERVERPROPERTY('edition')";
                try (Statement statement = connection.createStatement();
                     ResultSet rs = statement.executeQuery(query)) {
                    // An empty result set falls through to the final false.
                    if (rs.next()) {
                        String edition = rs.getString(1);
                        // The match is a case-insensitive substring test, so any edition name
                        // containing "enterprise" counts. A null edition counts as not Enterprise.
                        boolean isEnterprise = edition != null && edition.toLowerCase().contains("enterprise");
                        log.info("Detected SQL Server edition: {} (Enterprise: {})", edition, isEnterprise);
                        return isEnterprise;
                    }
                }
            } catch (SQLException e) {
                // Only SQLException is caught here, so other exceptions leave the predicate
                // unwrapped.
                log.warn("Could not determine SQL Server edition, assuming Standard edition", e);
                return false;
            }
            
            // Default to Standard edition if we can't determine the edition
            return false;
        };
    }

    /**
     * Unchecked so that it can be thrown from a BiPredicate lambda, which cannot throw checked
     * exceptions. The original failure is kept as its cause.
     */
    static class ConditionException extends RuntimeException {

        public ConditionException(Throwable cause) {
            super(cause);
        }
    }
}
