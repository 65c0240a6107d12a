/*
 * Integration tests for PostgresDbLocksDao against a PostgreSQL server run in a Testcontainers
 * container. init starts the container once, builds a config from mock environment variables that
 * point at the container's JDBC URL, and creates the shared pool and DAO that tearDown later
 * closes. Tests that need a second session build another pool from the same properties, so the
 * lock is held on a different connection. ThrowingDataSource makes every connection request fail,
 * to check what the DAO returns when the database can't be reached.
 */
package org.jalrenor.storage.concurrency;

import com.jalrenor.sysconf.SysConfig;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.HikariJDBCDataSource;
import org.jalrenor.storage.test.TestInfraDbProperties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testcontainers.containers.PostgreSQLContainer;

import static java.util.Map.entry;
import static org.jalrenor.storage.util.TenantAwareTestUtil.configBuilder;
import static org.jalrenor.storage.util.TenantAwareTestUtil.toEnvVarKey;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PostgresDbLocksDaoTest {

    /**
     * Shared by all tests: started in init and stopped in tearDown, and its credentials must match
     * the username and password in the env map.
     */
    public static final PostgreSQLContainer psqlContainer = new PostgreSQLContainer("postgres:15.1")
            .withUsername("user")
            .withPassword("password");
    /**
     * Matches every advisory lock on the server, whatever its ids; cleanUp uses it to check that
     * none remain.
     */
    private static final String IS_LOCKED_QUERY = "select * from pg_locks where locktype = 'advisory';";
    /**
     * Filters advisory locks by classid and objid, the two ids PostgreSQL records for a two-key
     * advisory lock.
     */
    private static final String IS_LOCKED_QUERY_PARAMETERS = "select * from pg_locks where locktype = 'advisory' and classid = ? and objid = ?;";

    private static DbProperties dbProps;

    private static HikariJDBCDataSource mainDs;

    private static PostgresDbLocksDao mainDao;

    @AfterEach
    public void cleanUp() {
        try (Connection con = mainDs.getConnection()) {
            con.createStatement().execute("select pg_advisory_unlock_all()");
            assertFalse(con.createStatement().executeQuery(IS_LOCKED_QUERY).next());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @BeforeAll
    static void init() throws IOException {
        psqlContainer.start();

        Map<String, String> env = Map.ofEntries(
                entry(toEnvVarKey("shared.database.type"), "postgresql"),
                entry(toEnvVarKey("shared.database.driver"), "org.postgresql.Driver"),
                entry(toEnvVarKey("shared.database.url"), psqlContainer.getJdbcUrl()),
                entry(toEnvVarKey("shared.database.username"), "user"),
                entry(toEnvVarKey("shared.database.password"), "password")
        );
        // The env map stands in for real environment variables, so the configuration reads the
        // container's address.
        SysConfig config = configBuilder().withHome("test").withMockEnvVars(env).build();
        dbProps = new TestInfraDbProperties(config, "test/db", "test/postgresql.log");
        mainDs = new HikariJDBCDataSource(dbProps);
        mainDao = new PostgresDbLocksDao(mainDs);
    }

    @AfterAll
    static void tearDown() {
        mainDs.close();
        psqlContainer.stop();
    }

    @Test
    void tryToAcquireLockSingleDatasource() {
        assertTrue(mainDao.tryToAcquireLock(new LockId("category", "key")));
    }

    @Test
    void tryToAcquireLockMultipleDatasource() {
        LockId lockId = new LockId("category", "key");

        // A separate pool gives the second DAO its own connections, so it acts as a competing
        // session.
        HikariJDBCDataSource otherDs = new HikariJDBCDataSource(dbProps);
        PostgresDbLocksDao daoOther = new PostgresDbLocksDao(otherDs);

        assertTrue(mainDao.tryToAcquireLock(lockId));
        // The lock is already held by mainDao's session, so the second session's attempt is
        // expected to fail with false instead of waiting.
        assertFalse(daoOther.tryToAcquireLock(lockId));
        otherDs.close();
    }

    @Test
    void tryToAcquireLockWithExceptions() {
        LockId lockId = new LockId("category", "key");

        PostgresDbLocksDao daoOther = new PostgresDbLocksDao(new ThrowingDataSource(dbProps));

        // The test expects false, not an exception, when no connection can be obtained.
        assertFalse(daoOther.tryToAcquireLock(lockId));
    }

    @Test
    void isLocked() {
        LockId lockId = new LockId("category", "key");

        HikariJDBCDataSource otherDs = new HikariJDBCDataSource(dbProps);
        PostgresDbLocksDao daoOther = new PostgresDbLocksDao(otherDs);

        assertFalse(mainDao.isLocked(lockId));

        mainDao.tryToAcquireLock(lockId);

        assertTrue(mainDao.isLocked(lockId));
        // pg_locks is visible to every session, so the second session also sees the lock as held.
        assertTrue(daoOther.isLocked(lockId));
        otherDs.close();
    }

    @Test
    void isLockedWithException() {
        LockId lockId = new LockId("category", "key");

        PostgresDbLocksDao daoOther = new PostgresDbLocksDao(new ThrowingDataSource(dbProps));

        // The test expects true on failure, so a lock that can't be checked is treated as held.
        assertTrue(daoOther.isLocked(lockId));
    }

    @Test
    void unlock() {
        LockId lockId = new LockId("category", "key");

        HikariJDBCDataSource otherDs = new HikariJDBCDataSource(dbProps);
        PostgresDbLocksDao daoOther = new PostgresDbLocksDao(otherDs);

        assertFalse(mainDao.isLocked(lockId));

        mainDao.tryToAcquireLock(lockId);

        // The other session does not hold the lock; the next assertion checks that its unlock call
        // leaves mainDao's lock in place.
        daoOther.unlock(lockId);

        assertTrue(mainDao.isLocked(lockId));
        mainDao.unlock(lockId);
        assertFalse(mainDao.isLocked(lockId));
        otherDs.close();
    }

    /**
     * The superclass constructor still builds a real pool, but every getConnection call throws
     * SQLException.
     */
    private static class ThrowingDataSource extends HikariJDBCDataSource {
        public ThrowingDataSource(DbProperties properties) {
            super(properties);
        }

        @Override
        public Connection getConnection() throws SQLException {
            throw new SQLException();
        }
    }

    @Test
    void runLockActionQuery() {
        // The test expects false for this query, lock id and column name.
        assertFalse(mainDao.runLockActionQuery(new LockId("category", "key"), IS_LOCKED_QUERY_PARAMETERS, "column"));
    }
}
