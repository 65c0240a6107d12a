/*
 * Runs a PostgreSQL 15.1 container to check that a PostgresDbLocksService gets its locks back
 * after its DAO's connection is killed. The service's recovery daemon is expected to take them
 * again. init starts the container once and builds a main Hikari pool and a main DAO that act as
 * an outside observer. setUp builds a fresh service for each test and collects three data sources:
 * the main pool, the service DAO's and the daemon DAO's. cleanUp releases advisory locks on every
 * pool that is still open, asserts that pg_locks lists none, and only then closes the service.
 */
package org.jalrenor.storage.concurrency;

import ch.qos.logback.classic.Level;

import com.jalrenor.sysconf.SysConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.sql.DataSource;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.HikariJDBCDataSource;
import org.jalrenor.storage.concurrency.dao.NativeDbLocksDao;
import org.jalrenor.storage.concurrency.dao.NativeDbLocksDaoFactory;
import org.jalrenor.storage.test.TestInfraDbProperties;
import org.jalrenor.storage.util.LoggingTestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;
import org.testcontainers.containers.PostgreSQLContainer;
import org.testcontainers.shaded.org.awaitility.Awaitility;

import static org.jalrenor.storage.util.TenantAwareTestUtil.configBuilder;
import static org.jalrenor.storage.util.TenantAwareTestUtil.toEnvVarKey;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.testcontainers.shaded.com.google.common.collect.Sets.newHashSet;

class NativeDbLocksConnRecoveryDaemonDBTest {

    public static final PostgreSQLContainer psqlContainer = new PostgreSQLContainer("postgres:15.1")
            .withUsername("user")
            .withPassword("password");

    /**
     * Only advisory-type rows are counted, the same kind that pg_advisory_unlock_all in cleanUp
     * releases.
     */
    private static final String GET_ALL_LOCKS_QUERY = """
            select * from pg_locks where locktype = 'advisory';""";
    private static DbProperties dbProps;
    private static HikariJDBCDataSource mainDs;
    private static Set<DataSource> dataSources;
    private static NativeDbLocksDao mainDao;
    private PostgresDbLocksService watchOverDbLockService;

    @BeforeAll
    static void init() throws IOException {
        psqlContainer.start();

        // The daemon's recovery sleep interval is set to 5000 ms here, before setUp creates any
        // service.
        System.setProperty("native.db.locks.recovery.interval.sleep.time.ms", "5000");
        // The daemon logs at TRACE during these tests; afterAll puts the level back to INFO.
        LoggingTestUtils.setLogLevel(NativeDbLocksConnRecoveryDaemon.class, Level.TRACE);

        // Keys go through toEnvVarKey so that SysConfig's mocked environment supplies the
        // container's JDBC URL and credentials.
        Map<String, String> env = Map.of(
                toEnvVarKey("shared.database.type"), "postgresql",
                toEnvVarKey("shared.database.driver"), "org.postgresql.Driver",
                toEnvVarKey("shared.database.url"), psqlContainer.getJdbcUrl(),
                toEnvVarKey("shared.database.username"), "user",
                toEnvVarKey("shared.database.password"), "password"
        );
        SysConfig config = configBuilder().withHome("test").withMockEnvVars(env).build();
        dbProps = new TestInfraDbProperties(config, "test/db", "test/postgresql.log");
        mainDs = new HikariJDBCDataSource(dbProps);
        // mainDao runs on its own pool, separate from the service's connections. That lets it kill
        // the service's session and check locks from the outside.
        mainDao = NativeDbLocksDaoFactory.create(DbType.POSTGRESQL, mainDs);
    }

    @AfterAll
    static void afterAll() throws IOException {
        LoggingTestUtils.setLogLevel(NativeDbLocksConnRecoveryDaemon.class, Level.INFO);
    }

    @BeforeEach
    void setUp() {
        // A new set for each test means cleanUp only touches mainDs and the pools of the service
        // built for that test.
        dataSources = newHashSet();
        watchOverDbLockService = createNativeDbLocksService();
        // Both DAOs are private fields read by reflection, so the names "dao" and "daoForDaemon"
        // must match those classes.
        NativeDbLocksDao dao = (NativeDbLocksDao) ReflectionTestUtils.getField(watchOverDbLockService, PostgresDbLocksService.class, "dao");
        NativeDbLocksDao daoForDaemon = (NativeDbLocksDao) ReflectionTestUtils.getField(watchOverDbLockService.recoveryDaemon, NativeDbLocksConnRecoveryDaemon.class, "daoForDaemon");
        Assertions.assertNotNull(dao);
        Assertions.assertNotNull(daoForDaemon);
        dataSources.add(mainDs);
        dataSources.add(dao.getDataSource());
        dataSources.add(daoForDaemon.getDataSource());
    }

    @AfterEach
    void cleanUp() throws IOException {
        // Remove all 'advisory' locks from our pg container.
        for (DataSource dataSource : dataSources) {
            // Pools that are already closed are skipped, because asking a closed HikariDataSource
            // for a connection fails.
            if (!((HikariDataSource) dataSource).isClosed()) {
                try (Connection con = dataSource.getConnection()) {
                    // pg_advisory_unlock_all releases only the session-level advisory locks of the
                    // session that runs it. That is why each collected pool is visited in turn.
                    con.createStatement().execute("select pg_advisory_unlock_all()");
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Assert that no 'advisory' locks remain in the database.
        try (Connection con = mainDs.getConnection()) {
            ResultSet resultSet = con.createStatement().executeQuery(GET_ALL_LOCKS_QUERY);
            // The message supplier runs only when the check fails. At that point next() has
            // already moved to the first leftover row, which toString relies on.
            assertFalse(resultSet.next(), () -> "Expected all locks to be removed but some remained:" + toString(resultSet));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // The service is closed last so that its pools are still open for the unlock loop above.
        watchOverDbLockService.close();
    }

    @Test
    void testConnRecoveryDaemonReAcquiresLocks() throws TimeoutException {
        // The service id is the key of the marker lock that the first await checks.
        String uuid = watchOverDbLockService.lockServiceId;
        long ownerId = Thread.currentThread().getId();
        // These results are not asserted; the awaits below confirm that all three locks end up
        // held.
        watchOverDbLockService.tryToLock("category", "key1", ownerId, 1, TimeUnit.SECONDS);
        watchOverDbLockService.tryToLock("category", "key2", ownerId, 1, TimeUnit.SECONDS);
        watchOverDbLockService.tryToLock("category", "key3", ownerId, 1, TimeUnit.SECONDS);

        NativeDbLocksDao watchedOverDao = (NativeDbLocksDao) ReflectionTestUtils.getField(watchOverDbLockService, PostgresDbLocksService.class, "dao");
        Assertions.assertNotNull(watchedOverDao);

        // Terminate the connection of the watched-over service's DAO.
        boolean terminated = mainDao.terminateConnection(watchedOverDao.getConnectionPid());

        // Killing the backend process behind the service DAO's connection ends that session.
        // PostgreSQL then drops every advisory lock the session held, so only the daemon can bring
        // them back.
        assertTrue(terminated);

        // Make sure locks are re-acquired by the daemon.
        Awaitility.await(String.format("Waiting for unique lock key: %s to be re-acquired", uuid))
                .untilAsserted(() -> assertTrue(mainDao.isLocked("Unique Native Locks Conn Marker Lock", uuid)));
        // Each await polls until Awaitility's default timeout of ten seconds. That has to cover
        // the 5000 ms recovery interval set in init.
        Awaitility.await("Waiting for lock 'key1' to be re-acquired")
                .untilAsserted(() -> assertTrue(mainDao.isLocked("category", "key1")));
        Awaitility.await("Waiting for lock 'key2' to be re-acquired")
                .untilAsserted(() -> assertTrue(mainDao.isLocked("category", "key2")));
        Awaitility.await("Waiting for lock 'key3' to be re-acquired")
                .untilAsserted(() -> assertTrue(mainDao.isLocked("category", "key3")));
    }

    @SneakyThrows
    private String toString(ResultSet resultSet) {
        StringBuilder stringBuilder = new StringBuilder();
        // A do-while is used because the caller has already moved to the first row. Each row is
        // appended as classId for the category and objid for the key.
        do {
            long classId = resultSet.getLong("classId");
            long objid = resultSet.getLong("objid");
            stringBuilder.append("[category=").append(classId);
            stringBuilder.append(", key=").append(objid).append("], ");
        } while (resultSet.next());
        return stringBuilder.toString();
    }

    @NotNull
    private PostgresDbLocksService createNativeDbLocksService() {
        // With poolSize 1 the service has one connection, so killing that one PID cuts all the
        // locks it holds. The dbLock sleep times are set to 1000 and 5000 ms.
        NativeDbDatasourceConfig dbDatasourceConfig = NativeDbDatasourceConfig.builder()
                .poolSize(1)
                .dbProps(dbProps)
                .dbLockInitialSleepTimeMs(1000L)
                .dbLockMaxSleepTimeMs(5000L)
                .build();
        return new PostgresDbLocksService(dbDatasourceConfig);
    }
}
