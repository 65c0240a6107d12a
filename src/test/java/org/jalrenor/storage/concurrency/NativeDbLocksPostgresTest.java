/*
 * Runs two lock providers against one local PostgreSQL server to check advisory-lock behaviour.
 * Only one guard can hold the named lock, and only the holding node can force-unlock it. After the
 * holder's backend is ended with pg_terminate_backend, the lock shows up again under a different
 * backend process. An admin connection reads pg_locks to find which backend holds the advisory
 * lock. A second test calls the DAO's connection termination with a PID that no backend has.
 */
package org.jalrenor.storage.concurrency;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.jalrenor.storage.DbType;
import org.jalrenor.storage.HikariJDBCDataSource;
import org.jalrenor.storage.concurrency.dao.NativeDbLocksDao;
import org.jalrenor.storage.concurrency.dao.NativeDbLocksDaoFactory;
import org.jalrenor.storage.util.LocalServers;
import org.junit.jupiter.api.Test;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * As callers use it: two nodes contend for one PostgreSQL advisory lock.
 */
class NativeDbLocksPostgresTest {

    @Test
    void twoNodesContendForOneLock() throws Exception {
        NativeDbDatasourceConfig config = new NativeDbDatasourceConfig(LocalServers.dbProperties(), 10, 100, 1);
        try (NativeDbLocksProvider node1 = new NativeDbLocksProvider(config);
             NativeDbLocksProvider node2 = new NativeDbLocksProvider(config);
             Connection admin = LocalServers.adminConnection()) {
            // The guards share the lock name and differ only in the last argument, which the
            // isLockedByMe checks below pass as 1 and 2.
            NativeDbConflictGuard guard1 = new NativeDbConflictGuard(node1, "jobs", "nightly", 1);
            NativeDbConflictGuard guard2 = new NativeDbConflictGuard(node2, "jobs", "nightly", 2);

            assertTrue(guard1.tryToLock(1, TimeUnit.SECONDS));
            // Node 2 times out after 300 ms while node 1 holds the lock, yet isLocked still
            // reports the lock as held by someone.
            assertFalse(guard2.tryToLock(300, TimeUnit.MILLISECONDS));
            assertTrue(guard2.isLocked());
            assertTrue(node1.isLockedByMe("jobs", "nightly", 1));
            assertFalse(node2.isLockedByMe("jobs", "nightly", 2));

            guard1.unlock();
            assertTrue(guard2.tryToLock(1, TimeUnit.SECONDS));
            // A force-unlock from a node that does not hold the lock returns false and leaves the
            // lock that guard2 took in place.
            assertFalse(node1.forceUnlock("jobs", "nightly"), "only the holding node can release the lock");
            assertTrue(node2.forceUnlock("jobs", "nightly"));
            assertFalse(guard1.isLocked());

            // the holder's database session ends: the recovery daemon takes the lock again on a new connection
            assertTrue(guard1.tryToLock(1, TimeUnit.SECONDS));
            // PID of the backend holding the granted advisory lock, found before that backend is
            // ended.
            int holder = advisoryLockHolder(admin);
            try (PreparedStatement stmt = admin.prepareStatement("SELECT pg_terminate_backend(?)")) {
                stmt.setInt(1, holder);
                stmt.execute();
            }
            // Polls for up to 15 seconds until a granted advisory lock appears under a backend
            // other than the terminated one.
            await().atMost(15, TimeUnit.SECONDS).until(() -> {
                int newHolder = advisoryLockHolder(admin);
                return newHolder > 0 && newHolder != holder;
            });
            // Node 1 holds the lock again, so node 2 still cannot take it.
            assertTrue(node1.isLockedByMe("jobs", "nightly", 1));
            assertFalse(guard2.tryToLock(100, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    void terminatingNoBackendReportsFalse() {
        try (HikariJDBCDataSource dataSource = new HikariJDBCDataSource(LocalServers.dbProperties())) {
            NativeDbLocksDao dao = NativeDbLocksDaoFactory.create(DbType.POSTGRESQL, dataSource);
            // no server process has this PID, so none is ended
            assertFalse(dao.terminateConnection(Integer.MAX_VALUE));
        }
    }

    /**
     * Returns the PID of the first granted advisory lock, or -1 when none is held; with a single
     * lock held, that is its holder.
     */
    private static int advisoryLockHolder(Connection admin) throws SQLException {
        try (ResultSet rs = admin.createStatement().executeQuery(
                "SELECT pid FROM pg_locks WHERE locktype = 'advisory' AND granted")) {
            return rs.next() ? rs.getInt(1) : -1;
        }
    }
}
