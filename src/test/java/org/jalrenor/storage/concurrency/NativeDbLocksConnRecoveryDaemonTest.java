/*
 * Unit tests for NativeDbLocksConnRecoveryDaemon in which DataSourceFactory and
 * NativeDbLocksDaoFactory are replaced with static mocks. The daemon therefore gets a mocked data
 * source and mocked DAOs instead of a database. The DAO factory returns daoForDaemon on its first
 * call and newDaoForDaemon after that, so a test can tell when the daemon swaps in a fresh DAO.
 * Three tests call runBackgroundRecovery and check the daemon's reaction when the marker lock is
 * acquired, refused or throws. The fourth checks that close closes the DAO's data source.
 */
package org.jalrenor.storage.concurrency;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.Closeable;
import java.util.List;

import javax.sql.DataSource;

import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.concurrency.dao.NativeDbLocksDao;
import org.jalrenor.storage.concurrency.dao.NativeDbLocksDaoFactory;
import org.jalrenor.storage.util.LoggingTestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;
import org.slf4j.LoggerFactory;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

class NativeDbLocksConnRecoveryDaemonTest {

    @Mock
    private InternalNativeDbLocksService watchedOverDbLocksService;
    @Mock
    private DbProperties dbProps;
    @Mock
    private NativeDbLocksDao daoForDaemon;
    @Mock
    private NativeDbLocksDao newDaoForDaemon;
    /**
     * Mocking this combined type lets one object serve as the DataSource and still be verified for
     * close().
     */
    @Mock
    private NativeDbLocksConnRecoveryDaemonTest.CloseableDataSource dataSource;
    private MockedStatic<DataSourceFactory> dataSourceFactory;
    private MockedStatic<NativeDbLocksDaoFactory> nativeDbLocksDaoFactory;
    private NativeDbLocksConnRecoveryDaemon nativeDbLocksConnRecoveryDaemon;
    private AutoCloseable mocks;

    @BeforeAll
    static void beforeAll() {
        // A 1 ms interval keeps any sleep in the recovery work short during these tests.
        System.setProperty("native.db.locks.recovery.interval.sleep.time.ms", "1");
        LoggingTestUtils.setLogLevel(NativeDbLocksConnRecoveryDaemon.class, Level.TRACE);
    }

    @AfterAll
    static void afterAll() {
        LoggingTestUtils.setLogLevel(NativeDbLocksConnRecoveryDaemon.class, Level.INFO);
    }

    @BeforeEach
    void setUp() {
        mocks = MockitoAnnotations.openMocks(this);
        // Static mocks are opened before the daemon is built below, so the DAO that its
        // constructor obtains comes from these stubs. They must be closed in tearDown.
        dataSourceFactory = Mockito.mockStatic(DataSourceFactory.class);
        nativeDbLocksDaoFactory = Mockito.mockStatic(NativeDbLocksDaoFactory.class);
        when(dbProps.getDbType()).thenReturn(DbType.POSTGRESQL);
        dataSourceFactory.when(() ->
                        DataSourceFactory.create(anyString(), any(DbProperties.class)))
                .thenReturn(dataSource);
        // Consecutive returns: the first create call gives daoForDaemon, and every later call
        // gives newDaoForDaemon.
        nativeDbLocksDaoFactory.when(() ->
                        NativeDbLocksDaoFactory.create(DbType.POSTGRESQL, dataSource))
                .thenReturn(daoForDaemon, newDaoForDaemon);

        nativeDbLocksConnRecoveryDaemon = new NativeDbLocksConnRecoveryDaemon(watchedOverDbLocksService, "uuid", dbProps);
    }

    @AfterEach
    void tearDown() throws Exception {
        mocks.close();
        dataSourceFactory.close();
        nativeDbLocksDaoFactory.close();
    }

    @Test
    void testReplaceDaoAndRenewLocks() {
        // The daemon's DAO gets the marker lock, which this test treats as the case where the
        // watched service's connection has gone away.
        when(daoForDaemon.tryToAcquireLock("Unique Native Locks Conn Marker Lock", "uuid")).thenReturn(true);

        nativeDbLocksConnRecoveryDaemon.runBackgroundRecovery();

        verify(daoForDaemon).tryToAcquireLock("Unique Native Locks Conn Marker Lock", "uuid");
        // The daemon's current DAO is handed to the service, and the field checked next shows that
        // a second factory call replaced it.
        verify(watchedOverDbLocksService).replaceDaoAndRenewLocks(daoForDaemon);
        NativeDbLocksDao nativeDbLocksDao = (NativeDbLocksDao) ReflectionTestUtils.getField(nativeDbLocksConnRecoveryDaemon, NativeDbLocksConnRecoveryDaemon.class, "daoForDaemon");
        assertEquals(nativeDbLocksDao, newDaoForDaemon);
    }

    @Test
    void testDaemonConnectionFailure() {
        // The marker lock is refused, so the daemon must leave the service alone.
        when(daoForDaemon.tryToAcquireLock("Unique Native Locks Conn Marker Lock", "uuid")).thenReturn(false);

        nativeDbLocksConnRecoveryDaemon.runBackgroundRecovery();

        verify(daoForDaemon).tryToAcquireLock("Unique Native Locks Conn Marker Lock", "uuid");
        // verify defaults to exactly one call, so this proves create ran only at construction and
        // no replacement DAO was made.
        nativeDbLocksDaoFactory.verify(() ->
                NativeDbLocksDaoFactory.create(DbType.POSTGRESQL, dataSource));
        verifyNoInteractions(watchedOverDbLocksService);
    }

    @Test
    void testFailureToRecover() {
        // The exception escapes the lock attempt; the test expects the daemon to log it and carry
        // on rather than fail.
        when(daoForDaemon.tryToAcquireLock("Unique Native Locks Conn Marker Lock", "uuid")).thenThrow(new RuntimeException("Test failure as designed"));
        // The slf4j logger is cast to logback's Logger so that a ListAppender can capture its
        // events.
        Logger logger = (Logger) LoggerFactory.getLogger(NativeDbLocksConnRecoveryDaemon.class);
        ListAppender<ILoggingEvent> listAppender = new ListAppender<>();
        listAppender.start();
        logger.addAppender(listAppender);

        nativeDbLocksConnRecoveryDaemon.runBackgroundRecovery();

        List<ILoggingEvent> logsList = listAppender.list;
        // The formatted message must match exactly, so changing the daemon's log text breaks this
        // test.
        assertTrue(logsList.stream().anyMatch(event ->
                event.getFormattedMessage().equals("Unexpected failure occurred: Test failure as designed. Resuming work loop.")));
    }

    @Test
    void testClose() throws Exception {
        // close reaches the data source through its DAO, so this stub supplies the closeable mock
        // to verify.
        when(daoForDaemon.getDataSource()).thenReturn(dataSource);

        nativeDbLocksConnRecoveryDaemon.close();

        verify(dataSource).close();
    }

    // Utility class to facilitate the mocking of a DataSource that is also closeable
    private abstract static class CloseableDataSource implements DataSource, Closeable {
    }
}
