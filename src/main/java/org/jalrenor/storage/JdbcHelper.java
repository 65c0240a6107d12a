/*
 * Executes queries and updates on a connection taken from the data source for each call. An
 * optional rate limiter grants a permit before each select or single update and records the
 * elapsed time after it. Selects hand the connection and statement to a proxying ResultSet, which
 * releases them when the caller closes it; updates close them themselves. Collection parameters
 * are expanded in two matching passes: expandCollections rewrites the SQL and setParams binds the
 * elements in the same order. The database type is looked up once from the data source wrapper and
 * selects the Oracle helper and the MySQL streaming settings.
 */
package org.jalrenor.storage;

import com.jalrenor.base.util.Closeables;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.jalrenor.storage.dbtype.DbSpecificHelper;
import org.jalrenor.storage.dbtype.DefaultDbTypeHelper;
import org.jalrenor.storage.dbtype.OracleSpecificHelper;
import org.jalrenor.storage.qrl.QueryRateLimiter;
import org.jalrenor.storage.wrapper.JFrogDataSourceWrapper;

/**
 * Runs SQL on a {@link JFrogDataSource}, applying {@link QueryControls}. A {@link Collection} parameter fills the
 * next {@code #} in the SQL with one placeholder per element. A returned ResultSet closes its statement and
 * connection when it is closed.
 */
public class JdbcHelper implements DatabaseHelper, AutoCloseable {

    private static final DbSpecificHelper DEFAULT_HELPER = new DefaultDbTypeHelper();
    private static final DbSpecificHelper ORACLE_HELPER = new OracleSpecificHelper();

    private final JFrogDataSource dataSource;
    @Nullable
    private final QueryRateLimiter queryRateLimiter;
    /**
     * Filled lazily by getDbType and reused afterwards; volatile, so a value set by one thread is
     * seen by others.
     */
    private volatile DbType dbType;

    public JdbcHelper(JFrogDataSource dataSource) {
        this(dataSource, null);
    }

    public JdbcHelper(JFrogDataSource dataSource, @Nullable QueryRateLimiter queryRateLimiter) {
        this.dataSource = dataSource;
        this.queryRateLimiter = queryRateLimiter;
    }

    public JFrogDataSource getDataSource() {
        return dataSource;
    }

    public DbSpecificHelper getDbSpecificHelper(DbType dbType) {
        return dbType == DbType.ORACLE ? ORACLE_HELPER : DEFAULT_HELPER;
    }

    private DbType getDbType() throws SQLException {
        if (dbType == null) {
            dbType = dataSource.unwrap(JFrogDataSourceWrapper.class).getDbType();
        }
        return dbType;
    }

    @Override
    public ResultSet executeSelect(String query, Object... params) throws SQLException {
        return executeSelect(QueryControls.DEFAULT_QUERY_CONTROLS, query, params);
    }

    public ResultSet executeSelect(QueryControls controls, String query, Object... params) throws SQLException {
        return select(controls, false, query, params);
    }

    /**
     * Like executeSelect, with auto-commit off so that the driver streams rows by the fetch size.
     */
    public ResultSet executeSelectStreamed(QueryControls controls, String query, Object... params) throws SQLException {
        return select(controls, true, query, params);
    }

    /**
     * On success the connection and statement stay open and belong to the returned ResultSet. On
     * an SQLException or RuntimeException both are closed before rethrowing. The execution time is
     * recorded only when the query returns.
     */
    private ResultSet select(QueryControls controls, boolean streamed, String query, Object... params)
            throws SQLException {
        acquirePermit();
        long start = System.currentTimeMillis();
        Connection con = dataSource.getConnection();
        Statement stmt = null;
        try {
            applyConnectionControls(con, controls);
            if (streamed) {
                // The ResultSet proxy turns auto-commit back on when it is closed, before it
                // closes the connection.
                con.setAutoCommit(false);
            }
            ResultSet rs;
            // Without parameters the SQL runs as a plain Statement and any # in it is left
            // untouched.
            if (params.length == 0) {
                stmt = con.createStatement();
                applyStatementControls(stmt, controls);
                rs = stmt.executeQuery(query);
            } else {
                String sql = expandCollections(query, params);
                // For streamed MySQL selects the statement is explicitly forward-only and
                // read-only; combined with the fetch size set in applyStatementControls, this is
                // the streaming setup.
                PreparedStatement pstmt = streamed && getDbType() == DbType.MYSQL
                        ? con.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)
                        : con.prepareStatement(sql);
                stmt = pstmt;
                applyStatementControls(pstmt, controls);
                setParams(pstmt, params);
                rs = pstmt.executeQuery();
            }
            updateExecutionTime(start);
            return closingResultSet(rs, stmt, con, streamed);
        } catch (SQLException | RuntimeException e) {
            Closeables.closeQuietly(stmt);
            Closeables.closeQuietly(con);
            throw e;
        }
    }

    @Override
    public int executeUpdate(String query, Object... params) throws SQLException {
        return executeUpdate(QueryControls.DEFAULT_QUERY_CONTROLS, query, params);
    }

    public int executeUpdate(QueryControls controls, String query, Object... params) throws SQLException {
        acquirePermit();
        long start = System.currentTimeMillis();
        try (Connection con = dataSource.getConnection()) {
            applyConnectionControls(con, controls);
            if (params.length == 0) {
                try (Statement stmt = con.createStatement()) {
                    applyStatementControls(stmt, controls);
                    // The update goes through the database-specific helper (the Oracle one for
                    // Oracle, the default one otherwise), and the count is then read back from the
                    // statement.
                    getDbSpecificHelper(getDbType()).executeUpdateQuery(query, stmt);
                    return stmt.getUpdateCount();
                }
            }
            try (PreparedStatement pstmt = con.prepareStatement(expandCollections(query, params))) {
                applyStatementControls(pstmt, controls);
                setParams(pstmt, params);
                return pstmt.executeUpdate();
            }
        } finally {
            // Unlike select, the elapsed time is recorded here even when the update fails.
            updateExecutionTime(start);
        }
    }

    /**
     * Runs the statement once per row in one batch.
     *
     * @return the generated keys, one array of the key columns' values per row
     */
    public List<Object[]> executeBulkUpdate(String query, String[] keyColumns, List<Object[]> rows) throws SQLException {
        // No rate-limit permit or query controls apply here. The key columns are passed to
        // prepareStatement so the driver returns generated keys, which are read by position,
        // columns 1 to keyColumns.length, for each row.
        try (Connection con = dataSource.getConnection();
             PreparedStatement pstmt = con.prepareStatement(query, keyColumns)) {
            for (Object[] row : rows) {
                setParams(pstmt, row);
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            List<Object[]> keys = new ArrayList<>();
            try (ResultSet rs = pstmt.getGeneratedKeys()) {
                while (rs.next()) {
                    Object[] key = new Object[keyColumns.length];
                    for (int i = 0; i < key.length; i++) {
                        key[i] = rs.getObject(i + 1);
                    }
                    keys.add(key);
                }
            }
            return keys;
        } catch (RuntimeException e) {
            // Runtime failures from the driver or from binding are rethrown as SQLException, so
            // callers handle one exception type.
            throw new SQLException("Unexpected exception: " + e.getMessage(), e);
        }
    }

    /**
     * @return the int in the first column of the first row, 0 when there is no row
     */
    public int executeSelectCount(String query, Object... params) throws SQLException {
        return (int) executeSelectLong(query, params);
    }

    @Override
    public long executeSelectLong(String query, Object... params) throws SQLException {
        try (ResultSet rs = executeSelect(query, params)) {
            // Reads only the first column of the first row, then closes the ResultSet and, through
            // the proxy, the statement and connection.
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    /**
     * Closes the data source.
     */
    @Override
    public void close() throws Exception {
        dataSource.close();
    }

    private void applyConnectionControls(Connection con, QueryControls controls) throws SQLException {
        if (controls.isAllowDirtyReads()) {
            con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        }
        // The network timeout is applied only when positive, using the data source's own executor.
        if (controls.getNetworkTimeout() > 0) {
            con.setNetworkTimeout(dataSource.getNetworkTimeoutExecutor(), controls.getNetworkTimeout());
        }
    }

    private void applyStatementControls(Statement stmt, QueryControls controls) throws SQLException {
        if (controls.getQueryTimeout() > 0) {
            stmt.setQueryTimeout(controls.getQueryTimeout());
        }
        if (controls.getFetchSize() > 0) {
            // The MySQL driver streams rows one by one only with this fetch size.
            stmt.setFetchSize(getDbType() == DbType.MYSQL ? Integer.MIN_VALUE : controls.getFetchSize());
        }
    }

    /**
     * Working left to right, replaces one # per Collection parameter with as many ? as the
     * collection has elements; scalar parameters consume no #. Example: 'id IN (#) AND name = ?'
     * with a three-element list and 'x' becomes 'id IN (?, ?, ?) AND name = ?'. Searching from the
     * end of the last insertion keeps each collection on its own #, and a missing # throws
     * IllegalArgumentException.
     */
    private static String expandCollections(String query, Object[] params) {
        StringBuilder sql = new StringBuilder(query);
        int from = 0;
        for (Object param : params) {
            if (param instanceof Collection) {
                int index = sql.indexOf("#", from);
                if (index < 0) {
                    throw new IllegalArgumentException("No '#' left for a collection parameter in: " + query);
                }
                String placeholders = String.join(", ", Collections.nCopies(((Collection<?>) param).size(), "?"));
                sql.replace(index, index + 1, placeholders);
                from = index + placeholders.length();
            }
        }
        return sql.toString();
    }

    /**
     * Binds in the same order expandCollections expanded: in the example above the list's elements
     * take indexes 1 to 3 and 'x' takes 4.
     */
    private static void setParams(PreparedStatement pstmt, Object[] params) throws SQLException {
        int index = 1;
        for (Object param : params) {
            if (param instanceof Collection) {
                for (Object element : (Collection<?>) param) {
                    pstmt.setObject(index++, element);
                }
            } else {
                pstmt.setObject(index++, param);
            }
        }
    }

    private void acquirePermit() {
        if (queryRateLimiter != null) {
            queryRateLimiter.acquirePermit();
        }
    }

    private void updateExecutionTime(long start) {
        if (queryRateLimiter != null) {
            // Elapsed milliseconds are narrowed to int for the limiter.
            queryRateLimiter.updateExecutionTime((int) (System.currentTimeMillis() - start));
        }
    }

    /**
     * Forwards every ResultSet call by reflection. After close has run on the real result set, the
     * statement is closed quietly, auto-commit is restored for streamed selects, and the
     * connection is closed. InvocationTargetException is unwrapped so callers see the driver's own
     * exception.
     */
    private static ResultSet closingResultSet(ResultSet rs, Statement stmt, Connection con, boolean streamed) {
        return (ResultSet) Proxy.newProxyInstance(JdbcHelper.class.getClassLoader(), new Class[]{ResultSet.class},
                (proxy, method, args) -> {
                    try {
                        Object result = method.invoke(rs, args);
                        if ("close".equals(method.getName())) {
                            Closeables.closeQuietly(stmt);
                            if (streamed) {
                                con.setAutoCommit(true);
                            }
                            con.close();
                        }
                        return result;
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                });
    }
}
