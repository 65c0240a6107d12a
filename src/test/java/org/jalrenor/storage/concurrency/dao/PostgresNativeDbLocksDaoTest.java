/*
 * Integration tests for PostgresNativeDbLocksDao run against a real PostgreSQL container, and
 * every test method shares that container, one pooled data source and one DAO. init starts the
 * container and passes its JDBC URL and credentials to the storage config through mocked
 * environment variables. It then builds the pool and the DAO from those properties. Tests that
 * need a second lock holder open their own HikariJDBCDataSource on the same properties, so the
 * second DAO reaches the database through separate connections. After each test, all advisory
 * locks are released and checked gone, and tearDown closes the pool before stopping the container.
 */
package org.jalrenor.storage.concurrency.dao;

import com.jalrenor.sysconf.SysConfig;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.HikariJDBCDataSource;
import org.jalrenor.storage.test.TestInfraDbProperties;
import org.jalrenor.storage.util.TenantAwareTestUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testcontainers.containers.PostgreSQLContainer;

class PostgresNativeDbLocksDaoTest {

    // For the tests we need a postgres instance, so we use the default postgres docker image.
    public static final PostgreSQLContainer psqlContainer = new PostgreSQLContainer("postgres:15.1")
            .withUsername("user")
            .withPassword("password");

    /**
     * Lists every advisory lock row in the server's pg_locks view; cleanUp expects this to return
     * no rows.
     */
    private static final String IS_LOCKED_QUERY = "select * from pg_locks where locktype = 'advisory';";
    /**
     * The same lookup narrowed to one classid and objid pair; it is passed as the query to
     * runLockActionQuery in the last test.
     */
    private static final String IS_LOCKED_QUERY_PARAMETERS = "select * from pg_locks where locktype = 'advisory' and classid = ? and objid = ?;";

    // Members used by all the tests
    private static DbProperties dbProps;
    private static HikariJDBCDataSource mainDs;
    private static PostgresNativeDbLocksDao mainDao;

    @AfterEach
    // We must clean up the locks we create, so that one test case won't affect others.
    public void cleanUp() {
        try (Connection con = mainDs.getConnection()) {
            // pg_advisory_unlock_all releases the session-level advisory locks of the session it
            // runs on; the following assert then fails the test if any advisory lock is still
            // listed, for instance one held by a second pool that was never closed.
            con.createStatement().execute("select pg_advisory_unlock_all()");
            Assertions.assertFalse(con.createStatement().executeQuery(IS_LOCKED_QUERY).next());
        } catch (SQLException e) {
            // Wrapped because the lifecycle method declares no checked exception.
            throw new RuntimeException(e);
        }
    }

    @BeforeAll
    static void init() throws IOException {
        // The container must be running before getJdbcUrl is called below, since its mapped port
        // is only known once it has started.
        psqlContainer.start();
        // Keys go through toEnvVarKey so the config reads them as environment variables; the
        // credentials repeat the ones given to the container.
        Map<String, String> env = Map.ofEntries(
                Map.entry(TenantAwareTestUtil.toEnvVarKey("shared.database.type"), "postgresql"),
                Map.entry(TenantAwareTestUtil.toEnvVarKey("shared.database.driver"), "org.postgresql.Driver"),
                Map.entry(TenantAwareTestUtil.toEnvVarKey("shared.database.url"), psqlContainer.getJdbcUrl()),
                Map.entry(TenantAwareTestUtil.toEnvVarKey("shared.database.username"), "user"),
                Map.entry(TenantAwareTestUtil.toEnvVarKey("shared.database.password"), "password")
        );

        SysConfig config = TenantAwareTestUtil
                .configBuilder()
                .withHome("test")
                .withMockEnvVars(env)
                .build();
        dbProps = new TestInfraDbProperties(config, "test/db", "test/postgresql.log");
        mainDs = new HikariJDBCDataSource(dbProps);
        mainDao = new PostgresNativeDbLocksDao(mainDs);
    }

    @AfterAll
    static void tearDown() {
        mainDs.close();
        psqlContainer.stop();
    }

    @Test
    void tryToAcquireLockSingleDatasource() {
        // A free lock is acquired on the first attempt.
        Assertions.assertTrue(mainDao.tryToAcquireLock("category", "key"));
    }

    @Test
    void tryToAcquireLockMultipleDatasource() {
        HikariJDBCDataSource otherDs = new HikariJDBCDataSource(dbProps);
        PostgresNativeDbLocksDao daoOther = new PostgresNativeDbLocksDao(otherDs);

        // The first pool takes the lock, so the other pool's attempt on the same category and key
        // must return false rather than wait.
        Assertions.assertTrue(mainDao.tryToAcquireLock("category", "key"));
        Assertions.assertFalse(daoOther.tryToAcquireLock("category", "key"));
        // Closing the extra pool ends its sessions, which in PostgreSQL drops any advisory locks
        // they hold, so cleanUp can find none left.
        otherDs.close();
    }

    @Test
    void tryToAcquireLockWithExceptions() {
        PostgresNativeDbLocksDao daoOther = new PostgresNativeDbLocksDao(new ThrowingDataSource(dbProps));

        // When getConnection throws, tryToAcquireLock reports false instead of propagating the
        // SQLException.
        Assertions.assertFalse(daoOther.tryToAcquireLock("category", "key"));
    }

    @Test
    void isLocked() {
        HikariJDBCDataSource otherDs = new HikariJDBCDataSource(dbProps);
        PostgresNativeDbLocksDao daoOther = new PostgresNativeDbLocksDao(otherDs);

        Assertions.assertFalse(mainDao.isLocked("category", "key"));
        mainDao.tryToAcquireLock("category", "key");
        // Asked through the holder's own pool, isLocked still answers false after the lock was
        // taken; only the other pool, below, sees it as locked.
        Assertions.assertFalse(mainDao.isLocked("category", "key"));

        Assertions.assertTrue(daoOther.isLocked("category", "key"));
        otherDs.close();
    }

    @Test
    void isLockedWithException() {
        PostgresNativeDbLocksDao daoOther = new PostgresNativeDbLocksDao(new ThrowingDataSource(dbProps));
        // When no connection can be obtained, isLocked answers true, the opposite default to
        // tryToAcquireLock.
        Assertions.assertTrue(daoOther.isLocked("category", "key"));
    }

    @Test
    void unlock() {
        HikariJDBCDataSource otherDs = new HikariJDBCDataSource(dbProps);
        PostgresNativeDbLocksDao daoOther = new PostgresNativeDbLocksDao(otherDs);

        Assertions.assertFalse(mainDao.isLocked("category", "key"));
        mainDao.tryToAcquireLock("category", "key");
        // An unlock from a pool that does not hold the lock leaves it in place, so the other pool
        // still sees it locked; only the holder's unlock releases it.
        daoOther.unlock("category", "key");
        Assertions.assertTrue(daoOther.isLocked("category", "key"));
        mainDao.unlock("category", "key");
        Assertions.assertFalse(daoOther.isLocked("category", "key"));
        otherDs.close();
    }

    @Test
    void runLockActionQuery() {
        // With no advisory lock held, the test expects the parameterised pg_locks lookup to yield
        // false.
        Assertions.assertFalse(mainDao.runLockActionQuery("category", "key",
                IS_LOCKED_QUERY_PARAMETERS,
                "column"));
    }

    // We need a mock DataSource that throws SQLExceptions when calling getConnection.
    private static class ThrowingDataSource extends HikariJDBCDataSource {
        /**
         * Subclasses the real pool so it can be passed wherever a HikariJDBCDataSource is
         * expected; the super call still builds the pool from the test properties, and only
         * getConnection is replaced.
         */
        public ThrowingDataSource(DbProperties p) {
            super(p);
        }

        @Override
        public Connection getConnection() throws SQLException {
            throw new SQLException();
        }
    }

}
