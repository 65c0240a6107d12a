/*
 * Checks the DbUtils column, primary-key, extension and db-type helpers against Mockito mocks,
 * with no live database. mockDatabaseMetaData builds a metadata mock whose connection, getColumns
 * call and prepared queries all return one ResultSet. Each test passes a lambda that stubs that
 * ResultSet's next and getters for its case. Several tests feed the same stubs to two db types to
 * show how the type alone changes the answer.
 */
package org.jalrenor.storage.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.flywaydb.core.Flyway;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.dbtype.DbTypeNotAllowedException;
import org.jalrenor.storage.util.functional.SQLThrowingFunction;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

/**
 * Unit tests for {@link DbUtils}.
 */
class DbUtilsTest {

    @Test
    void testGetColumnSize() throws SQLException {
        DatabaseMetaData databaseMetaData = mockDatabaseMetaData((rs) -> {
            Mockito.when(rs.next()).thenReturn(true);
            // The helper re-stubs COLUMN_SIZE to 2048 after this lambda runs, so the later stub
            // decides the value.
            Mockito.when(rs.getInt("COLUMN_SIZE")).thenReturn(2048);
            return null;
        });
        int columnSize = DbUtils.getColumnSize(databaseMetaData, DbType.DERBY, "tasks", "task_context");
        Assertions.assertEquals(2048, columnSize);
    }

    @Test
    void testIsColumnNullable() throws SQLException {
        DatabaseMetaData databaseMetaData = mockDatabaseMetaData((rs) -> {
            Mockito.when(rs.next()).thenReturn(true);
            Mockito.when(rs.getString("IS_NULLABLE")).thenReturn("NO");
            return null;
        });
        boolean isColumnNullable = DbUtils.isColumnNullable(databaseMetaData, DbType.DERBY, "tasks", "task_context");
        Assertions.assertFalse(isColumnNullable);
    }

    @Test
    void testIsColumnHasDefaultValue() throws SQLException {
        DatabaseMetaData databaseMetaData = mockDatabaseMetaData((rs) -> {
            Mockito.when(rs.next()).thenReturn(true);
            Mockito.when(rs.getString("column_def")).thenReturn("defaultValue");
            return null;
        });
        boolean isColumnHasDefaultValue = DbUtils.isColumnHasDefaultValue(databaseMetaData, DbType.DERBY, "tableName","columnName");
        Assertions.assertTrue(isColumnHasDefaultValue);

        databaseMetaData = mockDatabaseMetaData((rs) -> {
            Mockito.when(rs.next()).thenReturn(true);
            // A null column_def is expected to mean no default value.
            Mockito.when(rs.getString("column_def")).thenReturn(null);
            return null;
        });
        isColumnHasDefaultValue = DbUtils.isColumnHasDefaultValue(databaseMetaData, DbType.DERBY, "tableName","columnName");
        Assertions.assertFalse(isColumnHasDefaultValue);
    }

    @Test
    void testNullableColumnWithoutDefaultOnMariaDb() throws SQLException {
        // MariaDB reports no default of a nullable column as the unquoted text NULL, a string default quoted.
        DatabaseMetaData databaseMetaData = mockDatabaseMetaData((rs) -> {
            Mockito.when(rs.next()).thenReturn(true);
            // Successive calls get "NULL" and then "'NULL'", so the first assertion sees the
            // unquoted form and the second the quoted one.
            Mockito.when(rs.getString("column_def")).thenReturn("NULL", "'NULL'");
            return null;
        });
        Assertions.assertFalse(DbUtils.isColumnHasDefaultValue(databaseMetaData, DbType.MARIADB, "j6t", "d"));
        Assertions.assertTrue(DbUtils.isColumnHasDefaultValue(databaseMetaData, DbType.MARIADB, "j6t", "d"));
    }

    @Test
    void testPrimaryKeyExistsWhateverItsNameOnMySqlFamily() throws SQLException {
        // MySQL and MariaDB name every primary key PRIMARY; elsewhere the constraint's name must match.
        DatabaseMetaData databaseMetaData = mockDatabaseMetaData((rs) -> {
            // next() yields true, true, then false for every later call, and this sequence is
            // shared by both assertions below.
            Mockito.when(rs.next()).thenReturn(true, true, false);
            Mockito.when(rs.getString("PK_NAME")).thenReturn("PRIMARY");
            return null;
        });
        // This is the mock connection from the helper; its prepareStatement stub also matches "",
        // so primaryKeys is the same ResultSet stubbed above.
        Connection connection = databaseMetaData.getConnection();
        Mockito.when(connection.getMetaData()).thenReturn(databaseMetaData);
        ResultSet primaryKeys = connection.prepareStatement("").executeQuery();
        Mockito.when(databaseMetaData.getPrimaryKeys(ArgumentMatchers.any(), ArgumentMatchers.any(),
                ArgumentMatchers.any())).thenReturn(primaryKeys);
        Assertions.assertTrue(DbUtils.primaryKeyExists(connection, DbType.MARIADB, "j6t", "j6t_pk"));
        // The same rows under POSTGRESQL are expected to fail, since "PRIMARY" is not the name
        // j6t_pk.
        Assertions.assertFalse(DbUtils.primaryKeyExists(connection, DbType.POSTGRESQL, "j6t", "j6t_pk"));
    }

    @Test
    void testRefusedDbTypeWithPercentInLocation() {
        // The '%' in the location must come through unchanged in the message, not be read as a
        // format pattern.
        Flyway flyway = Flyway.configure().locations("filesystem:/srv/mig%dir").load();
        DbTypeNotAllowedException e = Assertions.assertThrows(DbTypeNotAllowedException.class,
                () -> DbUtils.assertAllowedDbType(flyway, DbType.DERBY, false));
        Assertions.assertEquals("DB Type derby is not allowed: migrations at [filesystem:/srv/mig%dir] run on PostgreSQL only",
                e.getMessage());
    }

    @Test
    void testGetColumnSizeWithFailure() throws SQLException {
        DatabaseMetaData databaseMetaData = mockDatabaseMetaData((rs) -> {
            Mockito.when(rs.next()).thenReturn(false);
            return null;
        });

        // Assertions.fail throws an Error, which the RuntimeException catch does not swallow, so a
        // found column still fails the test.
        try {
            DbUtils.getColumnSize(databaseMetaData, DbType.DERBY, "tasks", "task_context");
            Assertions.fail("Expected to fail due to not finding the column, however, the column was found.");
        } catch (RuntimeException e) {
            Assertions.assertEquals("Column: task_context was not found on table: tasks", e.getMessage());
        }

    }

    @MethodSource("dbTypeProvider")
    @ParameterizedTest
    void testIsExtensionExistsSupportedJustWithPostgres(DbType dbType, boolean expected) throws SQLException {
        // The stubs report a row whose first column is 1 for every type, so only the db type
        // decides the result.
        DatabaseMetaData databaseMetaData = mockDatabaseMetaData((rs) -> {
            Mockito.when(rs.next()).thenReturn(true);
            Mockito.when(rs.getInt(1)).thenReturn(1);
            return null;
        });
        boolean isExtensionExists = DbUtils.isExtensionExists(databaseMetaData.getConnection(), dbType, "pg_trgm");
        Assertions.assertEquals(expected, isExtensionExists);
    }

    /**
     * Each row is one call: a db type and the expected result, true only for PostgreSQL.
     */
    private static Object[][] dbTypeProvider() {
        return new Object[][]{
                {DbType.POSTGRESQL, true},
                {DbType.ORACLE, false},
                {DbType.MSSQL, false},
                {DbType.DERBY, false},
                {DbType.MARIADB, false}
        };
    }

    /**
     * whatToDo runs on the fresh ResultSet before the shared stubs are added, so a stub it sets
     * for COLUMN_SIZE is overridden below.
     */
    private DatabaseMetaData mockDatabaseMetaData(SQLThrowingFunction<ResultSet, Object, SQLException> whatToDo) throws SQLException {
        DatabaseMetaData databaseMetaData = Mockito.mock(DatabaseMetaData.class);
        // Every mock built here reports lower-case identifier storage and a connection whose
        // schema is artifactory.
        Mockito.when(databaseMetaData.storesLowerCaseIdentifiers()).thenReturn(true);
        Connection connection = Mockito.mock(Connection.class);
        Mockito.when(connection.getSchema()).thenReturn("artifactory");
        Mockito.when(databaseMetaData.getConnection()).thenReturn(connection);

        ResultSet resultSet = Mockito.mock(ResultSet.class);
        whatToDo.apply(resultSet);
        Mockito.when(resultSet.getInt("COLUMN_SIZE")).thenReturn(2048);
        // Any catalog value and any schema, table and column strings get the same ResultSet.
        Mockito.when(databaseMetaData.getColumns(ArgumentMatchers.any(), ArgumentMatchers.anyString(),
                ArgumentMatchers.anyString(), ArgumentMatchers.anyString())).thenReturn(resultSet);

        PreparedStatement statement = Mockito.mock(PreparedStatement.class);
        // getConnection() returns the mock connection, so this stubs its prepareStatement: any SQL
        // run through it reads the same ResultSet as getColumns.
        Mockito.when(databaseMetaData.getConnection().prepareStatement(ArgumentMatchers.anyString())).thenReturn(statement);
        Mockito.when(statement.executeQuery()).thenReturn(resultSet);

        return databaseMetaData;
    }

}
