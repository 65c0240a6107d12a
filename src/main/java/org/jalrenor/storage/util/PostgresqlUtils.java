/*
 * Reads PostgreSQL catalog views to inspect indexes, extensions and in-progress index builds, and
 * runs index create and drop statements built from resource templates. Lookups by schema default
 * to the connection's schema, or "public" when that is blank. The JdbcHelper overloads borrow a
 * connection from its data source and close it when done. Create and drop statements are formatted
 * from .tpl resources, so a missing template fails before any SQL is sent.
 */
package org.jalrenor.storage.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.ResourceUtils;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JdbcHelper;

@UtilityClass
public class PostgresqlUtils {

    private static final String SELECT_INDEX_STATEMENT = "SELECT tablename, indexname, indexdef FROM pg_indexes WHERE indexname= ? and schemaName = ?;";
    private static final String SELECT_EXTENSION = "SELECT count(1) FROM pg_extension WHERE extname = ?;";
    /**
     * Counts pg_index rows marked invalid for the name; a name with no matching index also yields
     * zero.
     */
    private static final String VERIFICATION_QUERY ="SELECT count(1) FROM pg_class, pg_index WHERE pg_index.indisvalid = false AND pg_index.indexrelid = pg_class.oid and relname = ?";
    /**
     * The name is concatenated into the ILIKE pattern, so "idx_a" becomes '%CREATE INDEX%idx_a%',
     * and only non-idle sessions of the current user are matched.
     */
    private static final String SELECT_IN_PROGRESS_INDICES_QUERY ="SELECT COUNT(*) FROM pg_stat_activity WHERE state != 'idle' AND query ILIKE '%CREATE INDEX%' || ? || '%' AND usename=current_user";

    public static String getPostgresqlIndexDefInfo(Connection connection, String schemaName, String indexName) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(SELECT_INDEX_STATEMENT)) {
            statement.setString(1, indexName);
            statement.setString(2, schemaName);
            try (ResultSet resultSet = statement.executeQuery()) {
                // Only the first matching row is read; when nothing matches, an empty string is
                // returned rather than null.
                if (resultSet.next()) {
                    return resultSet.getString("indexdef");
                }
                return "";
            }
        }
    }

    public static String getPostgresqlIndexDefInfo(Connection connection, String indexName) throws SQLException {
        return getPostgresqlIndexDefInfo(connection, grabSchemaName(connection), indexName);
    }

    public static String getPostgresqlIndexDefInfo(JdbcHelper jdbcHelper, String indexName) throws SQLException {
        // The connection is borrowed for this single lookup and closed by try-with-resources, also
        // when the query throws.
        try (Connection connection = jdbcHelper.getDataSource().getConnection()) {
            return getPostgresqlIndexDefInfo(connection, indexName);
        }
    }

    static String grabSchemaName(Connection connection) throws SQLException {
        String schemaName = connection.getSchema();
        // Null, empty and whitespace-only schemas all count as blank here.
        if (StringUtils.isBlank(schemaName)) {
            //public schema will be here by default!
            schemaName = "public";
        }
        return schemaName;
    }

    static String grabSchemaName(JdbcHelper jdbcHelper) throws SQLException {
        try (Connection connection = jdbcHelper.getDataSource().getConnection()) {
            return grabSchemaName(connection);
        }
    }

    public static boolean isExtensionExists(Connection conn, String extensionName) throws SQLException {
        try (PreparedStatement statement = conn.prepareStatement(SELECT_EXTENSION)) {
            statement.setString(1, extensionName);
            ResultSet resultSet = statement.executeQuery();

            return (resultSet.next() && resultSet.getInt(1) > 0);
        }
    }

    public static boolean isIndexValid(Connection conn, String indexName) throws SQLException {
        try (PreparedStatement statement = conn.prepareStatement(VERIFICATION_QUERY)) {
            statement.setString(1, indexName);
            ResultSet resultSet = statement.executeQuery();

            // Returns true only when the count row exists and is zero, so a missing index reports
            // as valid.
            return (resultSet.next() && resultSet.getInt(1) == 0);
        }
    }

    public static boolean isIndexCreationInProgress(Connection conn, String indexName) throws SQLException {
        try (PreparedStatement statement = conn.prepareStatement(SELECT_IN_PROGRESS_INDICES_QUERY)) {
            statement.setString(1, indexName);
            ResultSet resultSet = statement.executeQuery();

            // A count above zero means at least one matching statement is still running.
            return (resultSet.next() && resultSet.getInt(1) > 0);
        }
    }

    /**
     * The query text runs exactly as given, with no template or parameter binding.
     */
    public static void createCustomIndexConcurrently(Connection conn, String creationQuery) throws SQLException {
        try (Statement statement = conn.createStatement()) {
            statement.executeUpdate(creationQuery);
        }
    }

    public static void createIndexConcurrently(Connection conn, String tableName, String indexName, List<String> columnNames) throws SQLException {
        String createIndexQuery = generateCreateIndexConcurrentlyStatement(tableName, indexName, columnNames);
        try (Statement statement = conn.createStatement()) {
            statement.executeUpdate(createIndexQuery);
        }
    }

    public static void dropIndexConcurrently(Connection conn, String indexName) throws SQLException {
        String dropIndexQuery = generateDropIndexConcurrentlyStatement(indexName);
        try (Statement statement = conn.createStatement()) {
            statement.executeUpdate(dropIndexQuery);
        }
    }

    private static String generateCreateIndexConcurrentlyStatement(String tableName, String indexName, List<String> columns) {
        // The arguments fill the template's placeholders in this order: index name, table name,
        // columns; columns ["a", "b"] become "a,b" with no spaces.
        return String.format(getConversionTemplate("create_index_concurrently"), indexName, tableName, String.join(",", columns));
    }

    private static String generateDropIndexConcurrentlyStatement(String indexName) {
        return String.format(getConversionTemplate("drop_index_concurrently"), indexName);
    }

    private static String getConversionTemplate(String templateName) {
        String dbName = DbUtils.getDbTypeNameForSqlResources(DbType.POSTGRESQL);
        // The path is built from the PostgreSQL resource folder name, for example
        // /templates/<dbName>/drop_index_concurrently.tpl.
        String templatePath = String.format("/templates/%s/%s.tpl", dbName, templateName);
        // A missing template raises IllegalArgumentException with the full path, before any
        // statement is created.
        if (!ResourceUtils.resourceExists(templatePath)) {
            throw new IllegalArgumentException(String.format("Requested DB conversion template '%s' not found", templatePath));
        }
        return ResourceUtils.getResourceAsString(templatePath);
    }
}
