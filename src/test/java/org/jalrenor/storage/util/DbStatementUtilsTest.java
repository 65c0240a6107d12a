/*
 * Runs DbStatementUtils.executeSqlStream on a mocked connection and counts commits for small
 * scripts. Each test stubs the metadata, statement creation and an auto-commit of false, then
 * passes a script and a delimiter, null in the default cases. The expected counts match one commit
 * per line that ends in the delimiter once trailing spaces are dropped. A script with no delimiter
 * is expected to commit nothing.
 */
package org.jalrenor.storage.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.io.IOUtils;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.JdbcHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

class DbStatementUtilsTest {

    @Mock
    Connection connection;
    @Mock
    JdbcHelper helper;
    @Mock
    JFrogDataSource dataSource;
    @Mock
    ResultSet emptyResultSet;
    @Mock
    DatabaseMetaData databaseMetaData;
    @Mock
    Statement statement;

    private AutoCloseable mockitoCloseable;

    /**
     * Stubs here are shared by every test; with openMocks alone, a stub a test never touches
     * raises no error.
     */
    @BeforeEach
    public void setup() throws SQLException {
        mockitoCloseable = MockitoAnnotations.openMocks(this);

        Mockito.when(emptyResultSet.next()).thenReturn(false);
        Mockito.when(helper.getDataSource()).thenReturn(dataSource);
        Mockito.when(helper.executeSelect(ArgumentMatchers.any(), (Object[]) ArgumentMatchers.any()))
                .thenReturn(emptyResultSet);
        Mockito.when(dataSource.getConnection()).thenReturn(connection);
    }

    @AfterEach
    public void afterClass() throws Exception {
        // Releases the mocks opened in setup so no state carries into the next test.
        mockitoCloseable.close();
    }

    @Test
    void testExecuteSqlStreamDefaultDelimiter() throws SQLException, IOException {
        String sqlScript = "text;";
        Mockito.when(databaseMetaData.getDatabaseProductName()).thenReturn("db");
        Mockito.when(connection.getMetaData()).thenReturn(databaseMetaData);
        Mockito.when(connection.createStatement()).thenReturn(statement);
        // Auto-commit off is the state in which each test looks for explicit commit calls.
        Mockito.when(connection.getAutoCommit()).thenReturn(false);
        InputStream sqlScriptStream = IOUtils.toInputStream(sqlScript, Charset.defaultCharset());
        // A null delimiter with a ';'-terminated script is the case the test names as the default
        // delimiter.
        DbStatementUtils.executeSqlStream(connection, sqlScriptStream, null);
        Mockito.verify(connection, Mockito.times(1)).commit();
    }

    @Test
    void testExecuteSqlStreamDefaultDelimiterAndSpaces() throws SQLException, IOException {
        // Leading and trailing spaces around the one statement still give exactly one expected
        // commit.
        String sqlScript = " text;   ";
        Mockito.when(databaseMetaData.getDatabaseProductName()).thenReturn("db");
        Mockito.when(connection.getMetaData()).thenReturn(databaseMetaData);
        Mockito.when(connection.createStatement()).thenReturn(statement);
        Mockito.when(connection.getAutoCommit()).thenReturn(false);
        InputStream sqlScriptStream = IOUtils.toInputStream(sqlScript, Charset.defaultCharset());
        DbStatementUtils.executeSqlStream(connection, sqlScriptStream, null);
        Mockito.verify(connection, Mockito.times(1)).commit();
    }

    @Test
    void testExecuteSqlStreamMultipleDefaultDelimiter() throws SQLException, IOException {
        // Three semicolons but two expected commits: "test; text;" forms one line that ends in the
        // delimiter, and "text;" forms the second.
        String sqlScript = "test; text;\ntext;\n";
        Mockito.when(databaseMetaData.getDatabaseProductName()).thenReturn("db");
        Mockito.when(connection.getMetaData()).thenReturn(databaseMetaData);
        Mockito.when(connection.createStatement()).thenReturn(statement);
        Mockito.when(connection.getAutoCommit()).thenReturn(false);
        InputStream sqlScriptStream = IOUtils.toInputStream(sqlScript, Charset.defaultCharset());
        DbStatementUtils.executeSqlStream(connection, sqlScriptStream, null);
        Mockito.verify(connection, Mockito.times(2)).commit();
    }

    @Test
    void testExecuteSqlStreamDelimiterNotFound() throws SQLException, IOException {
        // With no delimiter anywhere, no statement is expected to complete, so the test expects
        // zero commits.
        String sqlScript = "test\ntext\n";
        Mockito.when(databaseMetaData.getDatabaseProductName()).thenReturn("db");
        Mockito.when(connection.getMetaData()).thenReturn(databaseMetaData);
        Mockito.when(connection.createStatement()).thenReturn(statement);
        Mockito.when(connection.getAutoCommit()).thenReturn(false);
        InputStream sqlScriptStream = IOUtils.toInputStream(sqlScript, Charset.defaultCharset());
        DbStatementUtils.executeSqlStream(connection, sqlScriptStream, null);
        Mockito.verify(connection, Mockito.times(0)).commit();
    }

    @Test
    void testExecuteSqlStreamCustomDelimiter() throws SQLException, IOException {
        // The custom "@@" replaces ';', so each of the two lines ending in "@@" is expected to
        // commit once.
        String sqlScript = "test@@\ntext@@\n";
        Mockito.when(databaseMetaData.getDatabaseProductName()).thenReturn("db");
        Mockito.when(connection.getMetaData()).thenReturn(databaseMetaData);
        Mockito.when(connection.createStatement()).thenReturn(statement);
        Mockito.when(connection.getAutoCommit()).thenReturn(false);
        InputStream sqlScriptStream = IOUtils.toInputStream(sqlScript, Charset.defaultCharset());
        DbStatementUtils.executeSqlStream(connection, sqlScriptStream, "@@");
        Mockito.verify(connection, Mockito.times(2)).commit();
    }

    @Test
    void testExecuteSqlStreamMultipleCustomDelimiter() throws SQLException, IOException {
        // Three lines end in "@@", and the third also has "@@" in its middle; three commits are
        // expected, one per line.
        String sqlScript = "test@@\ntext@@\nsadsad@@ asadasd@@\n";
        Mockito.when(databaseMetaData.getDatabaseProductName()).thenReturn("db");
        Mockito.when(connection.getMetaData()).thenReturn(databaseMetaData);
        Mockito.when(connection.createStatement()).thenReturn(statement);
        Mockito.when(connection.getAutoCommit()).thenReturn(false);
        InputStream sqlScriptStream = IOUtils.toInputStream(sqlScript, Charset.defaultCharset());
        DbStatementUtils.executeSqlStream(connection, sqlScriptStream, "@@");
        Mockito.verify(connection, Mockito.times(3)).commit();
    }

}
