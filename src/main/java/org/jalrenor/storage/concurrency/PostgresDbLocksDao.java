package org.jalrenor.storage.concurrency;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates postgres specific locks operations.
 * This class does not operate in any distributed environment. all the lock operations are performed relative to a specific database instance.
 */
public class PostgresDbLocksDao {

    private static final Logger log = LoggerFactory.getLogger(PostgresDbLocksDao.class);

    private final DataSource dataSource;

    /**
     * The two-int form of the advisory lock calls, with category and key hash in that order.
     * IS_LOCKED_QUERY matches them as classid and objid, so the parameter order must stay the same
     * in all three queries.
     */
    private static final String LOCK_QUERY = "SELECT pg_try_advisory_lock(?, ?)";
    private static final String UNLOCK_QUERY = "SELECT pg_advisory_unlock(?, ?)";
    private static final String IS_LOCKED_QUERY = "select * from pg_locks where classid = ? and objid = ? and locktype = 'advisory';";

    private static final String LOCK_COLUMN_NAME = "pg_try_advisory_lock";
    private static final String UNLOCK_COLUMN_NAME = "pg_advisory_unlock";

    public PostgresDbLocksDao(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Tries to lock the given lock info with advisory db lock.
     * if lock is already acquired, the method will not try to wait, but return immediately.
     * the lock will be freed automatically on connection close.
     * @param info lock information
     * @return if lock was acquired successfully
     */
    public boolean tryToAcquireLock(NativeDbLockInfo info) {
        return runLockActionQuery(info, LOCK_QUERY, LOCK_COLUMN_NAME);
    }

    /**
     * Check if the given info is locked by any db client
     * @param info lock information
     * @return if the lock was acquired
     */
    public boolean isLocked(NativeDbLockInfo info) {
        try (Connection con = dataSource.getConnection();
             PreparedStatement stmt = fillLockStatement(info, con.prepareStatement(IS_LOCKED_QUERY))) {
            // Any advisory lock row for this pair counts as locked, whichever session holds it.
            return stmt.executeQuery().next();
        } catch (SQLException e) {
            // we consider "is locked" unsuccessful request as the resource is locked, we don't want to run operation
            // anyway if is locked check failed which might indicate that an important operation is running.
            log.debug("Failed to to check that the resource: {} is locked: ", info, e);
            log.warn("Failed to to check that the resource: {} is locked: {}", info, e.getMessage());
            return true;
        }
    }

    /**
     * This method can only be called by the same process that acquired the lock, and therefore this method should not be called unless
     * tryToAcquireLock return true.
     * @param info lock information
     */
    public void unlock(NativeDbLockInfo info) {
        // The result is only logged. A false result, such as when this session does not hold the
        // lock, is not reported to the caller.
        boolean unlocked = runLockActionQuery(info, UNLOCK_QUERY, UNLOCK_COLUMN_NAME);
        log.debug("The result of the unlock request for: {} is: {}", info, unlocked);
    }

    @VisibleForTesting
    boolean runLockActionQuery(NativeDbLockInfo info, String query, String columnName) {
        // The connection is closed when this block ends, and a session-level advisory lock is
        // released when its session ends. This only holds across calls if the pool keeps the
        // session open behind the closed connection.
        try (Connection con = dataSource.getConnection();
             PreparedStatement stmt = fillLockStatement(info, con.prepareStatement(query));
             ResultSet result = stmt.executeQuery()) {
            if (result.next()) {
                return result.getBoolean(columnName);
            }
            // Treated as not locked or not unlocked, the same as a failed query, so callers never
            // get an exception from this path.
            log.warn("Unexpected result for action: {}, no result returned for lock: {}", query, info);
            return false;
        } catch (SQLException e) {
            // we consider un-successful request as failure to get the lock thus operation will need to try
            // to get the lock again for the operation to run.
            log.debug("Failed to perform query: {} for info :{}", query, info, e);
            log.warn("Failed to perform query: {} for info :{}", query, info);
            return false;
        }
    }

    /**
     * Both ids are String hashCodes, so two different category or key strings can map to the same
     * advisory lock and block each other. The same strings always give the same ids across
     * processes, which is what lets separate clients contend for one lock.
     */
    private PreparedStatement fillLockStatement(NativeDbLockInfo info, PreparedStatement stmt) throws SQLException {
        // locks are global for the entire database instance.
        stmt.setInt(1, info.getCategory().hashCode());
        stmt.setInt(2, info.getKey().hashCode());
        return stmt;
    }
}
