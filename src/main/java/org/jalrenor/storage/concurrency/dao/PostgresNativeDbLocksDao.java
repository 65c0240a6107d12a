/*
 * Implements the lock DAO on PostgreSQL advisory locks, addressing each lock by the hashCode of
 * its category and key strings. Every method borrows its own connection from the DataSource and
 * closes it before returning. Session-bound state, such as a held lock or the registered service
 * id, therefore lives on whichever session ran that query. The constructor reads the server
 * version once to choose which form of the registration check to run. Errors are logged and mapped
 * to a fixed return value, except in isLockServiceRegistered, which throws NativeLockingException
 * for anything but the old-server missing-setting case.
 */
package org.jalrenor.storage.concurrency.dao;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.concurrency.NativeLockingException;

@Slf4j
class PostgresNativeDbLocksDao implements NativeDbLocksDao {

    private final DataSource dataSource;

    private static final String LOCK_QUERY =
            "SELECT pg_try_advisory_lock(?, ?)";

    private static final String UNLOCK_QUERY =
            "SELECT pg_advisory_unlock(?, ?)";

    /**
     * Returns a row only when the shared try-lock on the same pair fails, which happens when
     * another session holds the exclusive lock; the shared lock is transaction-scoped.
     */
    private static final String IS_LOCKED_QUERY =
            "SELECT 1 WHERE pg_try_advisory_xact_lock_shared(?, ?) = false;";

    private static final String GET_CONN_PID_QUERY =
            "SELECT pg_backend_pid()";

    private static final String TERMINATE_CONN_QUERY =
            "SELECT pg_terminate_backend(?)";

    private static final String LOCK_SERVICE_ID_KEY = "jfrog.lock_service_id";
    /**
     * COUNT(*) over a constant row yields 1 when the setting equals the bound id and 0 otherwise;
     * passing true as missing_ok makes an undefined setting read as null, which never compares
     * equal.
     */
    private static final String CHECK_LOCK_SERVICE_REGISTERED_QUERY =
            "SELECT COUNT(*) WHERE (SELECT current_setting('" + LOCK_SERVICE_ID_KEY + "', true)) = ?";

    /**
     * Without missing_ok, reading an undefined setting raises SQLSTATE 42704, which
     * isLockServiceRegistered maps to false.
     */
    private static final String CHECK_LOCK_SERVICE_REGISTERED_QUERY_OLD_POSTGRES_VERSIONS =
            "SELECT COUNT(*) WHERE (SELECT current_setting('" + LOCK_SERVICE_ID_KEY + "')) = ?";

    /**
     * Result columns are read by name, and each name matches the called function, which is the
     * label Postgres gives such an unaliased column.
     */
    private static final String LOCK_COLUMN_NAME = "pg_try_advisory_lock";
    private static final String UNLOCK_COLUMN_NAME = "pg_advisory_unlock";
    private static final String PID_COLUMN_NAME = "pg_backend_pid";

    public static final int POSTGRES_MIN_VERSION_SUPPORTS_MISSING_OK_PARAM = 90600; // 9.6.0
    private static final String POSTGRES_UNDEFINED_OBJECT_ERROR_CODE = "42704";
    /**
     * Set once in the constructor and read only by isLockServiceRegistered.
     */
    private boolean useMissingOkParam = false;

    PostgresNativeDbLocksDao(DataSource dataSource) {
        this.dataSource = dataSource;
        // Runs a query against the DataSource during construction; if that query fails, the older
        // query form is used.
        this.useMissingOkParam = isDbVersionCompatibleWithMissingOkParam();
        if (!useMissingOkParam) {
            log.info("Postgres version is considered to be less than 9.6. Some errors might show up in the Postgres logs file, caused by not using 'missing_ok' param for the 'current_setting' function. Those errors can be ignored.");
        }
    }

    @Override
    public boolean tryToAcquireLock(String category, String key) {
        log.trace("Trying to acquire lock with category: {} (hash: {}) and key: {} (hash: {})",
                category, category.hashCode(), key, key.hashCode());
        // The lock is session-level: it stays held until it is unlocked on the same session or
        // that session ends; false means another session holds it or the query failed.
        return runLockActionQuery(category, key, LOCK_QUERY, LOCK_COLUMN_NAME);
    }

    @Override
    public boolean isLocked(String category, String key) {
        try (Connection con = dataSource.getConnection();
             PreparedStatement stmt = fillLockStatement(category, key, con.prepareStatement(IS_LOCKED_QUERY))
        ) {
            // Any row means the lock is held elsewhere; no row means the shared try-lock
            // succeeded.
            return stmt.executeQuery().next();
        } catch (SQLException e) {
            log.debug("Failed to check if lock with category: '{}' and key: '{}' is locked", category, key, e);
            log.warn("Failed to check if lock with category: '{}' and key: '{}' is locked: {}", category, key, e.getMessage());
            // To be on the safe side, in case we have an error we return as the lock was already acquired
            return true;
        }
    }

    @Override
    public boolean unlock(String category, String key) {
        // pg_advisory_unlock returns false when the running session does not hold the lock, so
        // unlocking through a different connection than the one that locked reports false even
        // though the lock exists.
        boolean unlocked = runLockActionQuery(category, key, UNLOCK_QUERY, UNLOCK_COLUMN_NAME);
        log.debug("The result of the unlock request for lock with category: '{}' and key: '{}' is: {}", category, key, unlocked);
        return unlocked;
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public int getConnectionPid() {
        // Reports the backend PID of the connection borrowed here; -1 when no row comes back or
        // the query fails.
        try (Connection con = dataSource.getConnection();
             Statement statement = con.createStatement();
             ResultSet resultSet = statement.executeQuery(GET_CONN_PID_QUERY)
        ) {
            if (resultSet.next()) {
                return resultSet.getInt(PID_COLUMN_NAME);
            }
            return -1;
        } catch (SQLException e) {
            log.debug("Failed to get connection PID", e);
            log.warn("Failed to get connection PID: {}", e.getMessage());
        }
        return -1;
    }

    @Override
    public boolean terminateConnection(int pid) {
        try (Connection con = dataSource.getConnection();
             PreparedStatement stmt = con.prepareStatement(TERMINATE_CONN_QUERY)
        ) {
            stmt.setInt(1, pid);
            // pg_terminate_backend answers false for a PID that is gone or not ours to end.
            ResultSet resultSet = stmt.executeQuery();
            return resultSet.next() && resultSet.getBoolean(1);
        } catch (SQLException e) {
            log.debug("Failed to terminate connection PID: {}", pid, e);
            log.warn("Failed to terminate connection PID: {}, error message: {}", pid, e.getMessage());
            return false;
        }
    }

    @Override
    public boolean registerLockService(String lockServiceId) {
        // Session-level equivalent of SET, with the value bound as a parameter
        String query = "SELECT set_config('" + LOCK_SERVICE_ID_KEY + "', ?, false)";
        // set_config with false keeps the value for the rest of this connection's session, and
        // String.valueOf turns a null id into the text null.
        try (Connection con = dataSource.getConnection(); PreparedStatement stmt = con.prepareStatement(query)) {
            stmt.setString(1, String.valueOf(lockServiceId));
            stmt.execute();
        } catch (SQLException e) {
            log.error("Failed to run SQL query to set session variable: key '{}', value '{}', error: {}", LOCK_SERVICE_ID_KEY, lockServiceId, e.getMessage());
            log.debug("Error details: ", e);
            return false;
        }
        return true;
    }

    @Override
    public boolean isLockServiceRegistered(String lockServiceId) throws NativeLockingException {
        // Chosen by the flag set at construction; the two queries differ only in the missing_ok
        // argument.
        String query = useMissingOkParam ? CHECK_LOCK_SERVICE_REGISTERED_QUERY : CHECK_LOCK_SERVICE_REGISTERED_QUERY_OLD_POSTGRES_VERSIONS;

        try (Connection con = dataSource.getConnection()) {
            try (PreparedStatement stmt = con.prepareStatement(query)) {
                stmt.setString(1, lockServiceId);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        // The count is 0 or 1 here; a null id binds as SQL null and gives 0.
                        return rs.getInt(1) == 1;
                    }
                }
            }
        } catch (SQLException e) {
            if (!useMissingOkParam && POSTGRES_UNDEFINED_OBJECT_ERROR_CODE.equals(e.getSQLState())) {
                // In older Postgres versions, if session variable was not defined the function to get returned with an error
                return false;
            }

            String errorMessage = String.format(
                    "Failed to run SQL query to count session variables: key '%s', value '%s', error: %s",
                    LOCK_SERVICE_ID_KEY,
                    lockServiceId,
                    e.getMessage());
            throw new NativeLockingException(errorMessage, e);
        }
        // Reached only when the count query returns no row.
        return false;
    }

    /**
     * In older Postgres versions 'missing_ok' boolean param doesn't exist.
     * It was only added on Postgres 9.6 and above.
     */
    private boolean isDbVersionCompatibleWithMissingOkParam() {
        // server_version_num is a plain integer, e.g. 90500 falls below 90600 and gives false; a
        // missing row leaves version at 0, which also gives false.
        String query = "show server_version_num";
        try (Connection con = dataSource.getConnection();
             PreparedStatement stmt = con.prepareStatement(query)) {
            int version = 0;
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    version = rs.getInt(1);
                }
            }
            return version >= POSTGRES_MIN_VERSION_SUPPORTS_MISSING_OK_PARAM;
        } catch (SQLException e) {
            log.warn("Couldn't get postgres version. Error details: {}", e.getMessage());
            log.warn("The Postgres version is considered to be less than 9.6 for compatibility reasons.");
            return false;
        }
    }

    @VisibleForTesting
    boolean runLockActionQuery(String category, String key, String query, String columnName) {
        try (Connection con = dataSource.getConnection();
             PreparedStatement stmt = fillLockStatement(category, key, con.prepareStatement(query));
             ResultSet result = stmt.executeQuery()
        ) {
            if (result.next()) {
                return result.getBoolean(columnName);
            }
            log.warn("Unexpected result for query: '{}', no result returned for lock with category: '{}' and key: '{}'", query, category, key);
        } catch (SQLException e) {
            log.debug("Failed to run query: '{}' for lock with category: '{}' and key: '{}'", query, category, key, e);
            log.warn("Failed to run query: '{}' for lock with category: '{}' and key: '{}', error: {}", query, category, key, e.getMessage());
        }
        return false;
    }

    private PreparedStatement fillLockStatement(String category, String key, PreparedStatement stmt) throws SQLException {
        // The two 32-bit hashes form the two-int advisory lock key, e.g. category "a" maps to 97;
        // different strings with equal hashCode map to the same lock.
        stmt.setInt(1, category.hashCode());
        stmt.setInt(2, key.hashCode());
        return stmt;
    }
}
