/*
 * Checks how JdbcHelper applies query controls to the JDBC statements it creates. Mockito mocks
 * stand in for the data source, connection, statement and result set, so only the calls made on
 * them are observed. Most tests stub that chain, run one helper call, then verify which setters
 * the helper invoked: query timeout, fetch size or auto-commit. The data source unwraps to a
 * wrapper whose database type decides how fetch size is handled. It is PostgreSQL by default and
 * MySQL where a test re-stubs it. Bulk-update tests also check batching, generated keys, and
 * exception propagation and cleanup.
 */
package org.jalrenor.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.jalrenor.storage.wrapper.JFrogDataSourceWrapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class JdbcHelperTimeoutTest {
    /**
     * Unwraps to the wrapper below, which is how the helper learns the database type.
     */
    @Mock
    JFrogDataSource ds;
    @Mock
    JFrogDataSourceWrapper wrapper;
    /**
     * Handle returned by openMocks; closing it in teardown releases the mocks created for each
     * test.
     */
    AutoCloseable closeable;

    @BeforeEach
    public void setup() throws SQLException {
        // Creates the @Mock fields anew before each test, so stubbing done in one test cannot leak
        // into the next.
        closeable = MockitoAnnotations.openMocks(this);
        // PostgreSQL is the default type. Tests that need MySQL stub getDbType again, and the
        // later stubbing wins.
        when(wrapper.getDbType()).thenReturn(DbType.POSTGRESQL);
        when(ds.unwrap(JFrogDataSourceWrapper.class)).thenReturn(wrapper);
    }

    @AfterEach
    public void teardown() throws Exception {
        closeable.close();
    }

    @Test
    void selectQueryWithoutExplicitTimeout() throws Exception {

        // No controls are passed here, so the helper must leave the query timeout untouched;
        // never() fails on a setQueryTimeout call with any value.
        ResultSet rs = mock(ResultSet.class);
        Statement stmt = mock(Statement.class);
        Connection con = mock(Connection.class);

        when(ds.getConnection()).thenReturn(con);
        when(con.createStatement()).thenReturn(stmt);
        when(stmt.executeQuery(any())).thenReturn(rs);

        JdbcHelper jdbcHelper = new JdbcHelper(ds);
        jdbcHelper.executeSelect("select 1");

        verify(stmt, never()).setQueryTimeout(anyInt());
    }

    @Test
    void selectQueryWithExplicitFetchSize() throws Exception {

        ResultSet rs = mock(ResultSet.class);
        Statement stmt = mock(Statement.class);
        Connection con = mock(Connection.class);

        when(ds.getConnection()).thenReturn(con);
        when(con.createStatement()).thenReturn(stmt);
        when(stmt.executeQuery(any())).thenReturn(rs);

        JdbcHelper jdbcHelper = new JdbcHelper(ds);
        // Under PostgreSQL the requested fetch size of 1 must reach the statement unchanged.
        QueryControls queryControls = QueryControls.builder().fetchSize(1).build();
        jdbcHelper.executeSelect(queryControls, "select 1");

        verify(stmt).setFetchSize(1);
    }

    @Test
    void selectQueryWithExplicitFetchSizeMySql() throws Exception {

        ResultSet rs = mock(ResultSet.class);
        Statement stmt = mock(Statement.class);
        Connection con = mock(Connection.class);
        // Re-stubbing overrides the PostgreSQL default from setup for this test only.
        when(wrapper.getDbType()).thenReturn(DbType.MYSQL);

        when(ds.getConnection()).thenReturn(con);
        when(con.createStatement()).thenReturn(stmt);
        when(stmt.executeQuery(any())).thenReturn(rs);

        JdbcHelper jdbcHelper = new JdbcHelper(ds);
        QueryControls queryControls = QueryControls.builder().fetchSize(1).build();
        jdbcHelper.executeSelect(queryControls, "select 1");

        // For MySQL the helper swaps the requested size of 1 for Integer.MIN_VALUE. MySQL
        // Connector/J takes that value as a request to stream rows one at a time instead of
        // buffering the whole result.
        verify(stmt).setFetchSize(Integer.MIN_VALUE);
    }

    @Test
    void selectQueryWithTimeout() throws Exception {

        ResultSet rs = mock(ResultSet.class);
        Statement stmt = mock(Statement.class);
        Connection con = mock(Connection.class);

        when(ds.getConnection()).thenReturn(con);
        when(con.createStatement()).thenReturn(stmt);
        when(stmt.executeQuery(any())).thenReturn(rs);

        JdbcHelper jdbcHelper = new JdbcHelper(ds);

        // A timeout of 5 in the controls must reach setQueryTimeout unchanged.
        QueryControls queryControls = QueryControls.builder().queryTimeout(5).build();
        jdbcHelper.executeSelect(queryControls, "select 1");

        verify(stmt).setQueryTimeout(5);
    }

    @Test
    void selectQueryWithTimeoutPreparedStatement() throws Exception {

        ResultSet rs = mock(ResultSet.class);
        PreparedStatement stmt = mock(PreparedStatement.class);
        Connection con = mock(Connection.class);

        when(ds.getConnection()).thenReturn(con);
        // With a bind parameter the helper is expected to take the prepareStatement(String) path.
        // Any other call on the mock connection would return null instead of stmt.
        String query = "select 1 where 1 = ?";
        when(con.prepareStatement(query)).thenReturn(stmt);
        when(stmt.executeQuery()).thenReturn(rs);
        QueryControls queryControls = QueryControls.builder().queryTimeout(99).build();
        JdbcHelper jdbcHelper = new JdbcHelper(ds);
        // The extra argument "1" binds to the single placeholder in the query.
        jdbcHelper.executeSelect(queryControls, query, "1");

        verify(stmt).setQueryTimeout(99);
    }

    @Test
    void selectQueryWithFetchSizePreparedStatement() throws Exception {

        ResultSet rs = mock(ResultSet.class);
        PreparedStatement stmt = mock(PreparedStatement.class);
        Connection con = mock(Connection.class);

        when(ds.getConnection()).thenReturn(con);
        String query = "select 1 where 1 = ?";
        when(con.prepareStatement(query)).thenReturn(stmt);
        when(stmt.executeQuery()).thenReturn(rs);
        QueryControls queryControls = QueryControls.builder().fetchSize(99).build();
        JdbcHelper jdbcHelper = new JdbcHelper(ds);
        jdbcHelper.executeSelect(queryControls, query, "1");

        // Outside MySQL the prepared-statement path also passes the fetch size of 99 through as
        // is.
        verify(stmt).setFetchSize(99);
    }

    @Test
    void selectQueryWithFetchSizePreparedStatementWithMySql() throws Exception {

        ResultSet rs = mock(ResultSet.class);
        PreparedStatement stmt = mock(PreparedStatement.class);
        Connection con = mock(Connection.class);
        when(wrapper.getDbType()).thenReturn(DbType.MYSQL);

        when(ds.getConnection()).thenReturn(con);
        String query = "select 1 where 1 = ?";
        when(con.prepareStatement(query)).thenReturn(stmt);
        when(stmt.executeQuery()).thenReturn(rs);
        QueryControls queryControls = QueryControls.builder().fetchSize(99).build();
        JdbcHelper jdbcHelper = new JdbcHelper(ds);
        jdbcHelper.executeSelect(queryControls, query, "1");

        // As with plain statements, MySQL turns the requested 99 into Integer.MIN_VALUE.
        verify(stmt).setFetchSize(Integer.MIN_VALUE);
    }

    @Test
    void selectQueryStreamedWithFetchSizePreparedStatement() throws Exception {

        ResultSet rs = mock(ResultSet.class);
        PreparedStatement stmt = mock(PreparedStatement.class);
        Connection con = mock(Connection.class);

        when(ds.getConnection()).thenReturn(con);
        String query = "select 1 where 1 = ?";
        when(con.prepareStatement(query)).thenReturn(stmt);
        when(stmt.executeQuery()).thenReturn(rs);
        QueryControls queryControls = QueryControls.builder().fetchSize(99).build();
        JdbcHelper jdbcHelper = new JdbcHelper(ds);
        // The streamed variant must also turn auto-commit off. The PostgreSQL driver only fetches
        // in chunks of the fetch size inside an open transaction, so a fetch size of 99 alone
        // would not bound memory.
        jdbcHelper.executeSelectStreamed(queryControls, query, "1");

        verify(stmt).setFetchSize(99);
        verify(con).setAutoCommit(false);
    }

    @Test
    void selectQueryStreamedWithFetchSizePreparedStatementMySql() throws Exception {

        ResultSet rs = mock(ResultSet.class);
        PreparedStatement stmt = mock(PreparedStatement.class);
        Connection con = mock(Connection.class);
        when(wrapper.getDbType()).thenReturn(DbType.MYSQL);

        when(ds.getConnection()).thenReturn(con);
        String query = "select 1 where 1 = ?";
        // The MySQL streamed path is stubbed only for the three-argument prepareStatement with a
        // forward-only, read-only result set. Connector/J needs that form together with the
        // MIN_VALUE fetch size to stream rows. A call to the one-argument form would get null from
        // the mock.
        when(con.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)).thenReturn(stmt);
        when(stmt.executeQuery()).thenReturn(rs);
        QueryControls queryControls = QueryControls.builder().fetchSize(99).build();
        JdbcHelper jdbcHelper = new JdbcHelper(ds);
        jdbcHelper.executeSelectStreamed(queryControls, query, "1");

        verify(stmt).setFetchSize(Integer.MIN_VALUE);
        verify(con).setAutoCommit(false);
    }

    @Test
    void updateQueryTimeout() throws Exception {
        ResultSet rs = mock(ResultSet.class);
        Connection con = mock(Connection.class);
        when(ds.getConnection()).thenReturn(con);
        JdbcHelper jdbcHelper = new JdbcHelper(ds);
        // Both helpers share this one connection mock and its getConnection stub, and each adds
        // its own statement stubs.
        assertUpdateStatementTimeout(rs, con, jdbcHelper);
        assertUpdatePreparedStatementTimeout(rs, con, jdbcHelper);
    }

    @Test
    void updateWithNullParameterWithoutParameterMetadata() throws Exception {
        Connection con = mock(Connection.class);
        PreparedStatement pstmt = mock(PreparedStatement.class);
        when(ds.getConnection()).thenReturn(con);
        when(con.prepareStatement("insert into frogs values (?, ?)")).thenReturn(pstmt);
        // MariaDB Connector/J gives no parameter metadata
        when(pstmt.getParameterMetaData()).thenThrow(new SQLFeatureNotSupportedException());
        when(pstmt.executeUpdate()).thenReturn(1);

        // The null second argument lands on placeholder 2 and must still be bound without type
        // metadata. Here that is verified as setObject(2, null), and the update count of 1 must be
        // returned as is.
        assertEquals(1, new JdbcHelper(ds).executeUpdate("insert into frogs values (?, ?)", 1, null));
        verify(pstmt).setObject(2, null);
    }

    @Test
    void executeBulkUpdateWithReturn() throws SQLException {
        String query = "INSERT INTO test (info) VALUES (?) returning id;";
        // Columns whose generated values are requested. The helper must pass this exact array to
        // prepareStatement(query, columns) to receive the stubbed statement.
        String[] columns = new String[]{"id"};
        ResultSet rs = mock(ResultSet.class);
        Connection con = mock(Connection.class);
        when(ds.getConnection()).thenReturn(con);
        PreparedStatement preparedStatement = mock(PreparedStatement.class);
        when(con.prepareStatement(query, columns)).thenReturn(preparedStatement);
        when(preparedStatement.getGeneratedKeys()).thenReturn(rs);

        JdbcHelper jdbcHelper = new JdbcHelper(ds);
        List<Object[]> es = new ArrayList<Object[]>() {
        };
        es.add(new Object[]{"test"});
        es.add(new Object[]{"test2"});

        // Two parameter rows give two addBatch calls but a single executeBatch, after which the
        // generated keys are read once.
        jdbcHelper.executeBulkUpdate(query, columns, es);
        verify(preparedStatement, times(es.size())).addBatch();
        verify(preparedStatement).executeBatch();
        verify(preparedStatement).getGeneratedKeys();
    }

    @Test
    void executeBulkUpdateWithReturnWithSQLException() throws SQLException {
        String query = "INSERT INTO test (info) VALUES (?) returning id;";
        String[] columns = new String[]{"id"};
        Connection con = mock(Connection.class);
        when(ds.getConnection()).thenReturn(con);
        PreparedStatement preparedStatement = mock(PreparedStatement.class);
        when(con.prepareStatement(query, columns)).thenReturn(preparedStatement);
        SQLException expectedException  = new SQLException("Exception thrown");
        // The failure is raised at executeBatch, after both rows were batched, so the checks below
        // see the state at the point of failure.
        when(preparedStatement.executeBatch()).thenThrow(expectedException);

        JdbcHelper jdbcHelper = new JdbcHelper(ds);
        List<Object[]> es = new ArrayList<Object[]>() {
        };
        es.add(new Object[]{"test"});
        es.add(new Object[]{"test2"});
        SQLException exception = assertThrows(SQLException.class, () -> {
            jdbcHelper.executeBulkUpdate(query, columns, es);
        });
        verify(preparedStatement, times(es.size())).addBatch();
        verify(preparedStatement).executeBatch();
        // Keys are never read after the failed batch, yet the statement and the connection are
        // each closed once. The caught exception must be the very instance thrown, not a wrapper.
        verify(preparedStatement, times(0)).getGeneratedKeys();
        verify(preparedStatement).close();
        verify(con).close();
        assertEquals(expectedException, exception);
    }

    @Test
    void executeBulkUpdateWithReturnWithNonSQLException() throws SQLException {
        String query = "INSERT INTO test (info) VALUES (?) returning id;";
        String[] columns = new String[]{"id"};
        Connection con = mock(Connection.class);
        // No prepareStatement stub exists here, so the mock connection returns null and the helper
        // fails with an exception that is not an SQLException. It must surface wrapped in one
        // whose message starts with the prefix checked below.
        when(ds.getConnection()).thenReturn(con);

        JdbcHelper jdbcHelper = new JdbcHelper(ds);
        List<Object[]> es = new ArrayList<Object[]>() {
        };
        es.add(new Object[]{"test"});
        es.add(new Object[]{"test2"});
        SQLException exception = assertThrows(SQLException.class, () -> {
            jdbcHelper.executeBulkUpdate(query, columns, es);
        });

        assertTrue(exception.getMessage().startsWith("Unexpected exception:"));
    }

    /**
     * Runs the same plain update twice on one statement mock: first without controls, where no
     * timeout may be set, then with a timeout of 666. The never() check must come before the
     * second call, because afterwards the mock has recorded setQueryTimeout(666). The final verify
     * also confirms the timeout was set exactly once.
     */
    private void assertUpdateStatementTimeout(ResultSet rs, Connection con, JdbcHelper jdbcHelper) throws SQLException {
        Statement stmt = mock(Statement.class);
        when(con.createStatement()).thenReturn(stmt);
        when(stmt.executeQuery(any())).thenReturn(rs);
        jdbcHelper.executeUpdate("update 1");
        verify(stmt, never()).setQueryTimeout(anyInt());

        QueryControls queryControls = QueryControls.builder().queryTimeout(666).build();
        jdbcHelper.executeUpdate(queryControls, "update 1");
        verify(stmt).setQueryTimeout(666);
    }

    /**
     * Same two-step check for a parameterized update on the prepareStatement(String) path, with
     * 555 as the timeout.
     */
    private void assertUpdatePreparedStatementTimeout(ResultSet rs, Connection con, JdbcHelper jdbcHelper) throws SQLException {
        PreparedStatement pstmt = mock(PreparedStatement.class);
        String query = "update 1 where 1 = ?";
        when(con.prepareStatement(query)).thenReturn(pstmt);
        when(pstmt.executeQuery(query)).thenReturn(rs);
        jdbcHelper.executeUpdate(query, "1");
        verify(pstmt, never()).setQueryTimeout(anyInt());

        QueryControls queryControls = QueryControls.builder().queryTimeout(555).build();
        jdbcHelper.executeUpdate(queryControls, query, "1");
        verify(pstmt).setQueryTimeout(555);
    }
}
