/*
 * Answers schema questions through JDBC DatabaseMetaData: whether a table, view, column, key,
 * index or extension exists, and column details. It also has connection and close helpers. Each
 * lookup passes the connection's current schema and the names through normalize, so identifiers
 * are matched in the case the database stores them in. The column-detail checks go through
 * getExistingColumn, which throws rather than return an empty cursor. Methods that take a
 * JdbcHelper open and close their own connection; those that take metadata or a Connection use the
 * caller's and leave it open.
 */
package org.jalrenor.storage.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Locale;

import javax.sql.DataSource;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.Flyway;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JdbcHelper;
import org.jalrenor.storage.dbtype.DbTypeNotAllowedException;
import org.jalrenor.storage.util.functional.IOSQLThrowingConsumer;

/**
 * Schema checks through the JDBC metadata, and connection and resource handling.
 */
@Slf4j
@UtilityClass
public class DbUtils {

    /**
     * @return the folder name of the database's SQL resources; MariaDB shares MySQL's
     */
    public static String getDbTypeNameForSqlResources(DbType dbType) {
        // MariaDB is the only type remapped; every other type uses its own toString.
        return dbType == DbType.MARIADB ? DbType.MYSQL.toString() : dbType.toString();
    }

    public static boolean tableExists(DatabaseMetaData metaData, DbType dbType, String tableName) throws SQLException {
        return tableOrViewExists(metaData, tableName, "TABLE");
    }

    public static boolean tableExists(JdbcHelper jdbcHelper, DbType dbType, String tableName) throws SQLException {
        // Borrows a connection just for this lookup; try-with-resources closes it once the boolean
        // is computed.
        try (Connection con = jdbcHelper.getDataSource().getConnection()) {
            return tableExists(con.getMetaData(), dbType, tableName);
        }
    }

    public static boolean viewExists(DatabaseMetaData metaData, DbType dbType, String viewName) throws SQLException {
        return tableOrViewExists(metaData, viewName, "VIEW");
    }

    private static boolean tableOrViewExists(DatabaseMetaData metaData, String name, String type) throws SQLException {
        // A null catalog means any catalog. The name is a JDBC pattern, so _ and % in it act as
        // wildcards, and any returned row counts as a match.
        try (ResultSet rs = metaData.getTables(null, getSchema(metaData), normalize(metaData, name), new String[]{type})) {
            return rs.next();
        }
    }

    public static boolean columnExists(DatabaseMetaData metaData, DbType dbType, String tableName, String columnName)
            throws SQLException {
        try (ResultSet rs = getColumn(metaData, tableName, columnName)) {
            return rs.next();
        }
    }

    public static boolean columnExists(JdbcHelper jdbcHelper, DbType dbType, String tableName, String columnName)
            throws SQLException {
        try (Connection con = jdbcHelper.getDataSource().getConnection()) {
            return columnExists(con.getMetaData(), dbType, tableName, columnName);
        }
    }

    public static int getColumnSize(DatabaseMetaData metaData, DbType dbType, String tableName, String columnName)
            throws SQLException {
        try (ResultSet rs = getExistingColumn(metaData, tableName, columnName)) {
            // The cursor already sits on the matched row, because getExistingColumn moved it
            // there.
            return rs.getInt("COLUMN_SIZE");
        }
    }

    public static boolean isColumnNullable(DatabaseMetaData metaData, DbType dbType, String tableName, String columnName)
            throws SQLException {
        try (ResultSet rs = getExistingColumn(metaData, tableName, columnName)) {
            // JDBC reports YES, NO, or an empty string when it is unknown; only YES counts as
            // nullable.
            return "YES".equalsIgnoreCase(rs.getString("IS_NULLABLE"));
        }
    }

    public static boolean isColumnHasDefaultValue(DatabaseMetaData metaData, DbType dbType, String tableName,
            String columnName) throws SQLException {
        try (ResultSet rs = getExistingColumn(metaData, tableName, columnName)) {
            // MariaDB reports no default of a nullable column as the unquoted text NULL.
            String columnDefault = rs.getString("column_def");
            // For example a default of 0 gives true, while a null default or the text NULL gives
            // false.
            return columnDefault != null && !"NULL".equals(columnDefault);
        }
    }

    private static ResultSet getColumn(DatabaseMetaData metaData, String tableName, String columnName) throws SQLException {
        // The column name is a pattern as well, and both names are normalized so that they match
        // the stored case.
        return metaData.getColumns(null, getSchema(metaData), normalize(metaData, tableName), normalize(metaData, columnName));
    }

    /**
     * @return the column's metadata row
     * @throws IllegalStateException when the table has no such column
     */
    private static ResultSet getExistingColumn(DatabaseMetaData metaData, String tableName, String columnName)
            throws SQLException {
        ResultSet rs = getColumn(metaData, tableName, columnName);
        // Closes the cursor before throwing, because the caller's try block never receives it.
        if (!rs.next()) {
            rs.close();
            throw new IllegalStateException("Column: " + columnName + " was not found on table: " + tableName);
        }
        // Returned positioned on the first matching row; the caller owns it and must close it.
        return rs;
    }

    public static boolean foreignKeyExists(Connection con, DbType dbType, String tableName, String foreignKeyName)
            throws SQLException {
        DatabaseMetaData metaData = con.getMetaData();
        // Each key column is a separate row, so a composite key appears more than once. Any row
        // whose FK_NAME matches, ignoring case, is enough.
        try (ResultSet rs = metaData.getImportedKeys(null, getSchema(metaData), normalize(metaData, tableName))) {
            return hasRowNamed(rs, "FK_NAME", foreignKeyName);
        }
    }

    public static boolean primaryKeyExists(Connection con, DbType dbType, String tableName, String primaryKeyName)
            throws SQLException {
        DatabaseMetaData metaData = con.getMetaData();
        // On other databases the given name must equal PK_NAME, ignoring case.
        try (ResultSet rs = metaData.getPrimaryKeys(null, getSchema(metaData), normalize(metaData, tableName))) {
            // MySQL and MariaDB name every primary key PRIMARY, so there any primary key counts.
            return dbType == DbType.MYSQL || dbType == DbType.MARIADB ? rs.next()
                    : hasRowNamed(rs, "PK_NAME", primaryKeyName);
        }
    }

    /**
     * @return true when the table has an index of this name that covers the column
     */
    public static boolean indexExists(Connection con, DbType dbType, String tableName, String columnName,
            String indexName, boolean approximate) throws SQLException {
        DatabaseMetaData metaData = con.getMetaData();
        // Passing false for unique returns every index, not only unique ones; approximate lets the
        // driver return estimated or cached statistics.
        try (ResultSet rs = metaData.getIndexInfo(null, getSchema(metaData), normalize(metaData, tableName), false,
                approximate)) {
            // Index info has one row per indexed column, so an index on several columns is found
            // through any of them; for example an index ix on (a, b) matches column b.
            while (rs.next()) {
                if (indexName.equalsIgnoreCase(rs.getString("INDEX_NAME"))
                        && columnName.equalsIgnoreCase(rs.getString("COLUMN_NAME"))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Only PostgreSQL leaves an index invalid (after a failed concurrent build).
     */
    public static boolean indexExistsAndInvalid(Connection con, DbType dbType, String tableName, String columnName,
            String indexName) throws SQLException {
        // Short-circuit order means PostgresqlUtils runs only on PostgreSQL and only when the
        // index exists; for an existing valid index the result is false.
        return dbType == DbType.POSTGRESQL && indexExists(con, dbType, tableName, columnName, indexName, true)
                && !PostgresqlUtils.isIndexValid(con, indexName);
    }

    /**
     * Extensions exist only on PostgreSQL: false on any other database.
     */
    public static boolean isExtensionExists(Connection con, DbType dbType, String extensionName) throws SQLException {
        return dbType == DbType.POSTGRESQL && PostgresqlUtils.isExtensionExists(con, extensionName);
    }

    /**
     * Flyway migrations of this library run on PostgreSQL only, unless other databases are allowed.
     */
    public static void assertAllowedDbType(Flyway flyway, DbType dbType, boolean allowNonPostgresql)
            throws DbTypeNotAllowedException {
        // PostgreSQL always passes. The exception message lists the Flyway locations, so it shows
        // which migration set was refused.
        if (dbType != DbType.POSTGRESQL && !allowNonPostgresql) {
            throw new DbTypeNotAllowedException(dbType, "migrations at "
                    + Arrays.toString(flyway.getConfiguration().getLocations()) + " run on PostgreSQL only");
        }
    }

    public static void executeSqlStream(Connection con, InputStream sqlStream) throws SQLException, IOException {
        DbStatementUtils.executeSqlStream(con, sqlStream);
    }

    public static void doWithConnection(JdbcHelper jdbcHelper,
            IOSQLThrowingConsumer<Connection, SQLException, IOException> action) throws SQLException, IOException {
        // The connection is closed whether the action returns or throws, so the action must not
        // keep it.
        try (Connection con = jdbcHelper.getDataSource().getConnection()) {
            action.accept(con);
        }
    }

    /**
     * Accepts null, and close failures are only logged at debug level, so callers never see them.
     */
    public static void close(ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (Exception e) {
                log.debug("Failed to close result set", e);
            }
        }
    }

    public static void closeDataSource(DataSource dataSource) {
        // Data sources that are not Closeable are left open; null is skipped as well, since
        // instanceof is false for null.
        if (dataSource instanceof Closeable) {
            try {
                ((Closeable) dataSource).close();
            } catch (Exception e) {
                log.debug("Failed to close data source", e);
            }
        }
    }

    /**
     * Advances the cursor until the first match and leaves any later rows unread.
     */
    private static boolean hasRowNamed(ResultSet rs, String column, String name) throws SQLException {
        while (rs.next()) {
            if (name.equalsIgnoreCase(rs.getString(column))) {
                return true;
            }
        }
        return false;
    }

    private static String getSchema(DatabaseMetaData metaData) throws SQLException {
        // A null schema stays null, and a null schema pattern tells the metadata calls not to
        // filter by schema.
        return normalize(metaData, metaData.getConnection().getSchema());
    }

    /**
     * Identifiers are looked up in the case the database stores them in.
     */
    private static String normalize(DatabaseMetaData metaData, String identifier) throws SQLException {
        if (identifier == null) {
            return null;
        }
        // If the driver reports both, lower case wins. Locale.ROOT keeps the mapping independent
        // of the default locale, as for the Turkish dotless i.
        if (metaData.storesLowerCaseIdentifiers()) {
            return identifier.toLowerCase(Locale.ROOT);
        }
        // On a database that stores identifiers in upper case, frogs becomes FROGS; a store that
        // keeps mixed case gets the name unchanged.
        return metaData.storesUpperCaseIdentifiers() ? identifier.toUpperCase(Locale.ROOT) : identifier;
    }
}
