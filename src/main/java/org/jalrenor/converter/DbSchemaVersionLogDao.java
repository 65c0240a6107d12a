/*
 * Reads and writes the schema_change_log table, which records converter runs. It can create that
 * table from a per-database SQL script and add its error_message column from a template. Rows are
 * keyed by converter version. Status and execution type are stored as enum names and read back
 * with valueOf. Queries go through a SqlDaoHelper bound to this table and to getFromResultSet as
 * the row mapper.
 */
package org.jalrenor.converter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.common.ResourceUtils;
import org.jalrenor.converter.model.ConverterApplyStatus;
import org.jalrenor.converter.model.ConverterExecutionType;
import org.jalrenor.converter.model.SchemaVersionLog;
import org.jalrenor.converter.util.ColumnDefinition;
import org.jalrenor.converter.util.DbColumnType;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JdbcHelper;
import org.jalrenor.storage.SqlDaoHelper;
import org.jalrenor.storage.util.DbStatementUtils;
import org.jalrenor.storage.util.DbUtils;

import static java.lang.String.format;

@Slf4j
public class DbSchemaVersionLogDao {

    public static final String SCHEMA_CHANGE_LOG_TABLE_NAME = "schema_change_log";

    private static final String VERSION = "version";
    private static final String DESCRIPTION = "description";
    private static final String START_TIME = "start_time";
    private static final String UPDATE_TIME = "update_time";
    private static final String STATUS = "status";
    private static final String EXEC_TYPE = "exec_type";
    private static final String PRODUCT_VERSION = "product_version";
    private static final String INITIAL_VERSION = "initial_version";
    private static final String SERVER_ID = "server_id";
    /**
     * This is package-private so that generateCreateColumnStmt can be called with it from the same
     * package.
     */
    static final String ERROR_MESSAGE = "error_message";
    /**
     * This describes the column that createErrorMessageColumnIfNotExists adds. Its size of 1024
     * matches the length updateErrorMessage abbreviates to. hasDefault with a null value renders
     * as DEFAULT NULL through wrapDefaultValue.
     */
    static final ColumnDefinition columnDefinition = ColumnDefinition.builder()
            .tableName(SCHEMA_CHANGE_LOG_TABLE_NAME)
            .columnName(ERROR_MESSAGE)
            .type(DbColumnType.VARCHAR)
            .size(1024)
            .defaultValue(null)
            .hasDefault(true)
            .build();

    private final SqlDaoHelper<SchemaVersionLog> schemaLogDaoHelper;
    private final JdbcHelper jdbcHelper;
    private final DbType dbType;

    public DbSchemaVersionLogDao(JdbcHelper jdbcHelper, DbType dbType) {
        this.jdbcHelper = jdbcHelper;
        this.dbType = dbType;
        this.schemaLogDaoHelper = new SqlDaoHelper<>(jdbcHelper, dbType, SCHEMA_CHANGE_LOG_TABLE_NAME,
                this::getFromResultSet, 100);
    }

    /**
     * Create schema_change_log table if not exists.
     */
    public void createSchemaTableIfNotExists() throws DbConverterExecutionException {
        try {
            // The table is created only when missing, so repeated calls do nothing once it exists.
            if (!DbUtils.tableExists(jdbcHelper, dbType, SCHEMA_CHANGE_LOG_TABLE_NAME)) {
                log.info("Creating table '{}' for converters history tracking", SCHEMA_CHANGE_LOG_TABLE_NAME);
                // The script is chosen by the database type's resource name, giving a path of the
                // form /scripts/<name>_schema_change_log.sql.
                String resourcePath = String.format("/scripts/%s_%s.sql", DbUtils.getDbTypeNameForSqlResources(dbType),
                        SCHEMA_CHANGE_LOG_TABLE_NAME);
                // try-with-resources closes the script stream after it has been executed,
                // including when execution fails.
                try (InputStream resource = ResourceUtils.getResource(resourcePath)) {
                    DbUtils.doWithConnection(jdbcHelper, conn -> DbStatementUtils.executeSqlStream(conn, resource));
                }
                log.info("Table '{}' created", SCHEMA_CHANGE_LOG_TABLE_NAME);
            }
        } catch (SQLException | IOException e) {
            // Table creation failures are rethrown, unlike column creation below, whose failures
            // are only logged.
            throw new DbConverterExecutionException(String.format("Failed to create table '%s' for converters " +
                    "history tracking", SCHEMA_CHANGE_LOG_TABLE_NAME), e);
        }
    }

    /**
     * Create error_message column on schema_change_log if not exists
     */
    public void createErrorMessageColumnIfNotExists() {
        try {
            if (!DbUtils.columnExists(jdbcHelper, dbType, SCHEMA_CHANGE_LOG_TABLE_NAME, ERROR_MESSAGE)) {
                log.info("Creating column '{}' on '{}' table.", ERROR_MESSAGE, SCHEMA_CHANGE_LOG_TABLE_NAME);

                String dbName = DbUtils.getDbTypeNameForSqlResources(dbType);
                // The template comes from a per-database folder,
                // /templates/<name>/add_column_with_default.tpl.
                String templatePath = String.format("/templates/%s/%s.tpl", dbName, "add_column_with_default");

                String template = ResourceUtils.getResourceAsString(templatePath);
                // The filled-in statement is wrapped as a UTF-8 stream so it can go through the
                // same executeSqlStream path as the table script.
                InputStream inputStream = new ByteArrayInputStream(
                        generateCreateColumnStmt(template, columnDefinition).getBytes(StandardCharsets.UTF_8));

                DbUtils.doWithConnection(jdbcHelper, conn -> DbStatementUtils.executeSqlStream(conn, inputStream));
            } else {
                log.info("Column '{}' already exists on '{}' table.", ERROR_MESSAGE, SCHEMA_CHANGE_LOG_TABLE_NAME);
            }
        } catch (SQLException | IOException e) {
            // Failures are logged and swallowed, so a missing error_message column does not stop
            // the caller. Later updateErrorMessage calls would then fail with SQLException.
            log.warn("Failed to add new column '{}' on '{} table.", ERROR_MESSAGE, SCHEMA_CHANGE_LOG_TABLE_NAME, e);
        }
    }

    /**
     * String.replace substitutes every occurrence of each placeholder. The type is always VARCHAR,
     * whatever the definition's type field says. For columnDefinition: $TABLE_NAME becomes
     * schema_change_log, $COLUMN_NAME becomes error_message, $COLUMN_TYPE_SIZE becomes
     * VARCHAR(1024), and $DEFAULT_VALUE becomes NULL.
     */
    static String generateCreateColumnStmt(String template, ColumnDefinition columnDefinition) {

        template = template.replace("$TABLE_NAME", columnDefinition.getTableName());
        template = template.replace("$COLUMN_NAME", columnDefinition.getColumnName());

        String columnTypeSize = String.format("%s(%s)", "VARCHAR", columnDefinition.getSize());
        template = template.replace("$COLUMN_TYPE_SIZE", columnTypeSize);

        if (columnDefinition.isHasDefault()) {
            template = template.replace("$DEFAULT_VALUE", wrapDefaultValue(columnDefinition));
        } else {
            // Without a default the placeholder is removed rather than left in the SQL.
            template = template.replace("$DEFAULT_VALUE", "");
        }
        return template;
    }

    /**
     * A non-null default becomes a quoted literal, so abc renders as 'abc'. A null default renders
     * as the bare keyword NULL.
     */
    private static String wrapDefaultValue(ColumnDefinition columnDefinition) {
        if (columnDefinition.getDefaultValue() != null) {
            return String.format("'%s'", columnDefinition.getDefaultValue());
        }
        return "NULL";
    }

    public List<SchemaVersionLog> getConvertersWithStatus(ConverterApplyStatus... statuses) throws SQLException {
        // The '#' marker is left for the helper, which receives the status names list alongside
        // it. Names are used because save stores the status with Enum.name().
        String query = format("select * from %s where status in (#)", SCHEMA_CHANGE_LOG_TABLE_NAME);
        List<String> statusesNames = Stream.of(statuses).map(Enum::name).collect(Collectors.toList());
        return schemaLogDaoHelper.findAllByQuery(query, this::getFromResultSet, statusesNames);
    }

    public List<SchemaVersionLog> getAllConverters() throws SQLException {
        return schemaLogDaoHelper.getAll();
    }

    public boolean exists(String version) throws SQLException {
        // Matches on the version column and reports true when at least one row has that version.
        return schemaLogDaoHelper.executeCount(
                format("select count(*) from %s where %s = ?", SCHEMA_CHANGE_LOG_TABLE_NAME, VERSION),
                version
        ) > 0;
    }

    /**
     * The column list and the value list must stay in the same order. error_message is not
     * inserted; it is set later by updateErrorMessage.
     */
    public int save(SchemaVersionLog schemaVersionLog) throws SQLException {
        return schemaLogDaoHelper.create(List.of(VERSION, DESCRIPTION, START_TIME, UPDATE_TIME,
                        STATUS, EXEC_TYPE, PRODUCT_VERSION, INITIAL_VERSION, SERVER_ID),
                schemaVersionLog.getVersion(),
                schemaVersionLog.getDescription(),
                schemaVersionLog.getStartTime(),
                schemaVersionLog.getUpdateTime(),
                schemaVersionLog.getStatus().name(),
                schemaVersionLog.getExecutionType().name(),
                schemaVersionLog.getProductVersion(),
                schemaVersionLog.getInitialVersion(),
                schemaVersionLog.getServerId()
        );
    }

    public int updateStatus(String version, ConverterApplyStatus newStatus) throws SQLException {
        // Rows are matched by version. The status is written as its enum name, and update_time is
        // set to the current epoch milliseconds.
        return schemaLogDaoHelper.updateByProperties(List.of(VERSION), List.of(version).stream(),
                List.of(STATUS, UPDATE_TIME), List.of(newStatus.name(), System.currentTimeMillis()).stream());
    }

    public void updateErrorMessage(String version, String errorMessage) throws SQLException {
        // abbreviate caps the message at the 1024-character column size. For example, a
        // 2000-character message becomes its first 1021 characters plus "...". A null message
        // stays null.
        errorMessage = StringUtils.abbreviate(errorMessage, 1024);
        schemaLogDaoHelper.updateByProperty(Pair.of(VERSION, version), Pair.of(ERROR_MESSAGE, errorMessage));
    }

    /**
     * The column labels must match the names save writes. valueOf throws IllegalArgumentException
     * if a stored status or type name has no enum constant. A SQL NULL time is read as 0 by
     * getLong. error_message is not mapped.
     */
    private SchemaVersionLog getFromResultSet(ResultSet resultSet) throws SQLException {
        return new SchemaVersionLog(
                resultSet.getString(VERSION),
                resultSet.getString(DESCRIPTION),
                resultSet.getLong(START_TIME),
                resultSet.getLong(UPDATE_TIME),
                ConverterApplyStatus.valueOf(resultSet.getString(STATUS)),
                ConverterExecutionType.valueOf(resultSet.getString(EXEC_TYPE)),
                resultSet.getString(PRODUCT_VERSION),
                resultSet.getString(INITIAL_VERSION),
                resultSet.getString(SERVER_ID));
    }
}
