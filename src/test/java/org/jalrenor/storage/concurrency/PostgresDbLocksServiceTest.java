/*
 * Unit tests for PostgresDbLocksService that swap its database access for a mocked
 * NativeDbLocksDao and drive it mostly through a spied NativeDbLocksProvider that holds the
 * service in its lockServices list. Each test fills the service's localLocks map directly, stubs
 * the DAO's answers, and then checks return values, thrown exceptions and which DAO calls or self
 * calls happened. Setup injects the mock and very small wait values by reflection before every
 * test, and teardown closes the Mockito session that setup opened. Lock expiry, DAO replacement
 * with lock renewal, and error handling on close are tested on the service itself.
 */
package org.jalrenor.storage.concurrency;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.concurrency.dao.NativeDbLocksDao;
import org.jalrenor.storage.concurrency.dao.NativeDbLocksDaoFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.MockitoAnnotations;
import org.mockito.Spy;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

class PostgresDbLocksServiceTest {
    @Mock
    private DbProperties dbProps;
    @Mock
    private NativeDbLocksDao daoMock;
    /**
     * A spy, so the real methods run while the expiry tests can still verify the service's calls
     * to its own getAllLocksCopy and forceUnlock.
     */
    @Spy
    private PostgresDbLocksService locksService;
    /**
     * Most tests go through this spy's tryToLock, isLocked and unlock after setup has added
     * locksService to its lockServices.
     */
    @Spy
    private NativeDbLocksProvider provider;

    /**
     * Returned by openMocks and closed in teardown, which ends the Mockito session of the current
     * test.
     */
    private AutoCloseable closeable;
    /**
     * The caller's lock on category "category" and key "key", owned by ownerId, with timestamp 1.
     */
    private NativeDbLockInfo lockInfo;
    /**
     * Random owner for each test, always zero or positive.
     */
    private long ownerId;

    @BeforeEach
    public void setup() {
        closeable = MockitoAnnotations.openMocks(this);
        // The constructor test hands dbProps to its config, so the stub reports POSTGRESQL there.
        when(dbProps.getDbType()).thenReturn(DbType.POSTGRESQL);
        // Masking with Long.MAX_VALUE clears the sign bit, so negative bits such as
        // 0xF000000000000000 become 0x7000000000000000 and the owner is never negative.
        ownerId = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
        lockInfo = NativeDbLockInfo.builder()
                .lockId(new LockId("category", "key"))
                .ownerId(ownerId)
                .timestamp(1L)
                .build();
        // Registers the spied service with the provider so that provider calls reach the service
        // under test.
        provider.lockServices.add(locksService);
        // Replaces the DAO built at construction, so every database answer in these tests comes
        // from daoMock.
        ReflectionTestUtils.setField(locksService, "dao", daoMock);
        // Sets the two wait fields to 1 and 4 nanoseconds, so a lock that stays unavailable fails
        // at once rather than after a real wait.
        ReflectionTestUtils.setField(locksService, "dbLockMaxWaitTimeNanos", 1);
        ReflectionTestUtils.setField(locksService, "dbLockInitialTimeNanos", 4);
    }

    @AfterEach
    public void teardown() throws Exception {
        closeable.close();
    }


    @Test
    void testInitDaemonFailsToAcquireMarkerLockThrowsException() {
        // Static mocks last only for this try block and are deregistered when it closes, so other
        // tests see the real factories.
        try (
                MockedStatic<NativeDbLocksDaoFactory> nativeDbLocksDaoFactory = mockStatic(NativeDbLocksDaoFactory.class);
                MockedStatic<DataSourceFactory> dataSourceFactory = mockStatic(DataSourceFactory.class);
        ) {
            // The constructor gets its DataSource and DAO from these factories, so the service
            // under construction ends up with daoMock.
            dataSourceFactory.when(() -> DataSourceFactory.create(anyString(), any(DbProperties.class))).thenReturn(mock(DataSource.class));
            nativeDbLocksDaoFactory.when(() -> NativeDbLocksDaoFactory.create(any(DbType.class), any(DataSource.class))).thenReturn(daoMock);
            // Every lock attempt fails, including the marker lock that the constructor tries to
            // take.
            when(daoMock.tryToAcquireLock(anyString(), anyString())).thenReturn(false);

            NativeDbDatasourceConfig config = NativeDbDatasourceConfig.builder()
                    .dbLockMaxSleepTimeMs(1L)
                    .dbLockInitialSleepTimeMs(1L)
                    .poolSize(1)
                    .dbProps(dbProps)
                    .build();

            // The constructor throws before close is reached, so close only runs if construction
            // unexpectedly succeeds.
            IllegalStateException exception = assertThrows(IllegalStateException.class,
                    () -> {
                        PostgresDbLocksService ignored = new PostgresDbLocksService(config);
                        ignored.close();
                    });

            // Only the fixed start of the message is checked, because the category text that
            // follows depends on the service.
            assertTrue(exception.getMessage().contains("Failed to Acquire unique marker lock with category:"));
        }
    }


    @Test
    void tryToLockSucceeds() throws TimeoutException {
        // The database would grant the lock, so the result depends only on the empty localLocks
        // map.
        when(daoMock.tryToAcquireLock("category", "key")).thenReturn(true);

        assertTrue(provider.tryToLock(lockInfo.getCategory(), lockInfo.getKey(), ownerId, 1, TimeUnit.SECONDS));
    }

    @Test
    void tryToLockSucceedsSecondAttempt() throws TimeoutException {
        when(daoMock.tryToAcquireLock("category", "key")).thenReturn(true);
        // The same lock id held locally by owner 1 rather than by the caller.
        NativeDbLockInfo otherLockInfo = lockInfo.toBuilder().ownerId(1L).build();
        // Although the DAO would grant it, the local entry of another owner blocks the caller
        // until the 1 ms timeout runs out.
        locksService.localLocks.put(lockInfo.getLockId(), otherLockInfo);

        // Assert lock fails, timeout is thrown
        assertThrows(TimeoutException.class, () -> provider.tryToLock(
                lockInfo.getCategory(), lockInfo.getKey(), lockInfo.getOwnerId(), 1, TimeUnit.MILLISECONDS));

        // Once the other owner's local entry is removed, the same call succeeds.
        locksService.localLocks.remove(otherLockInfo.getLockId());
        assertTrue(provider.tryToLock(lockInfo.getCategory(), lockInfo.getKey(), lockInfo.getOwnerId(), 1, TimeUnit.SECONDS));
    }

    @Test
    void tryToLockFailsLockedByMe() {
        when(daoMock.tryToAcquireLock("category", "key")).thenReturn(true);
        // The caller already holds this lock, and asking again fails with IllegalStateException
        // instead of waiting for a timeout.
        locksService.localLocks.put(lockInfo.getLockId(), lockInfo);

        assertThrows(IllegalStateException.class, () -> provider.tryToLock(
                lockInfo.getCategory(), lockInfo.getKey(), lockInfo.getOwnerId(), 1, TimeUnit.MILLISECONDS));
    }

    @Test
    void tryToLockFailsDbLocked() {
        // The DAO always refuses, so the 1 ms budget runs out and TimeoutException is thrown.
        when(daoMock.tryToAcquireLock("category", "key")).thenReturn(false);

        assertThrows(TimeoutException.class, () -> provider.tryToLock(
                lockInfo.getCategory(), lockInfo.getKey(), lockInfo.getOwnerId(), 1, TimeUnit.MILLISECONDS));
    }

    @Test
    void isLockedLocally() {
        // A local entry is enough for isLocked to return true.
        locksService.localLocks.put(lockInfo.getLockId(), lockInfo);

        assertTrue(provider.isLocked(lockInfo.getCategory(), lockInfo.getKey(), lockInfo.getOwnerId()));
        // Zero DAO calls show that a local hit skips the database.
        verify(daoMock, times(0)).isLocked("category", "key");
    }

    @Test
    void isLockedInDb() {
        // With no local entry the answer comes from the DAO, which is asked exactly once.
        when(daoMock.isLocked("category", "key")).thenReturn(true);

        assertTrue(provider.isLocked(lockInfo.getCategory(), lockInfo.getKey(), lockInfo.getOwnerId()));
        verify(daoMock, times(1)).isLocked("category", "key");
    }


    @Test
    void isLockedNoLock() {
        when(daoMock.isLocked("category", "key")).thenReturn(false);

        // When neither localLocks nor the database holds the lock, isLocked is false.
        assertFalse(provider.isLocked(lockInfo.getCategory(), lockInfo.getKey(), lockInfo.getOwnerId()));
        verify(daoMock, times(1)).isLocked("category", "key");
    }

    @Test
    void unlockLockedByMe() {
        // The lock is held by the caller both locally and in the database.
        when(daoMock.unlock("category", "key")).thenReturn(true);
        locksService.localLocks.put(lockInfo.getLockId(), lockInfo);

        provider.unlock(lockInfo.getCategory(), lockInfo.getKey(), lockInfo.getOwnerId());

        // A successful unlock removes the local entry and releases the database lock exactly once.
        assertEquals(0, locksService.localLocks.size());
        verify(daoMock, times(1)).unlock("category", "key");
    }

    @Test
    void unlockNotLockedAtAll() {
        // The DAO reports that no database lock existed.
        when(daoMock.unlock("category", "key")).thenReturn(false);
        locksService.localLocks.put(lockInfo.getLockId(), lockInfo);

        boolean unlocked = provider.unlock(lockInfo.getCategory(), lockInfo.getKey(), lockInfo.getOwnerId());

        // The unlock result follows the DAO result, even though a local entry for the caller was
        // present.
        assertFalse(unlocked);
        verify(daoMock).unlock("category", "key");
    }

    @Test
    void unlockNotLockedByMe() {
        // Same lock id, owned by ownerId + 1, so the caller is not the owner.
        NativeDbLockInfo otherLockInfo = NativeDbLockInfo.builder()
                .lockId(new LockId("category", "key"))
                .ownerId(ownerId + 1)
                .timestamp(1L)
                .build();
        locksService.localLocks.put(lockInfo.getLockId(), otherLockInfo);

        // Unlocking another owner's lock throws IllegalStateException before any database call,
        // and the local entry stays in place.
        assertThrows(IllegalStateException.class, () -> provider.unlock(lockInfo.getCategory(), lockInfo.getKey(), lockInfo.getOwnerId()));
        assertEquals(1, locksService.localLocks.size());
        verify(daoMock, times(0)).unlock("category", "key");
    }

    @Test
    void testForceUnlockNotInLocalLocks() {
        // With no local entry, forceUnlock still asks the DAO; an unstubbed mock answers false,
        // and that is returned.
        assertFalse(locksService.forceUnlock("category", "key"));
        verify(daoMock).unlock(anyString(), anyString());
    }

    @Test
    void testForceUnlockInLocalLocks() {
        when(daoMock.unlock("category", "key")).thenReturn(true);
        // The stored lock info can be any mock, since forceUnlock matches only on category and key
        // and ignores the owner.
        locksService.localLocks.put(new LockId("category", "key"), mock(NativeDbLockInfo.class));
        assertTrue(locksService.forceUnlock("category", "key"));
        verify(daoMock).unlock("category", "key");
    }

    @Test
    void replaceDaoAndRenewLocksAllSucceed() throws IOException {
        NativeDbLockInfo lockInfo1 = NativeDbLockInfo.builder()
                .lockId(new LockId("category1", "key1"))
                .ownerId(ownerId + 1)
                .timestamp(1L)
                .build();
        NativeDbLockInfo lockInfo2 = NativeDbLockInfo.builder()
                .lockId(new LockId("category2", "key2"))
                .ownerId(ownerId + 1)
                .timestamp(1L)
                .build();
        locksService.localLocks.put(lockInfo1.getLockId(), lockInfo1);
        locksService.localLocks.put(lockInfo2.getLockId(), lockInfo2);
        // Declared as DataSource but mocked as CloseableDataSource, so the test can check that the
        // old pool gets closed.
        DataSource closeableDataSource = mock(CloseableDataSource.class);
        when(daoMock.getDataSource()).thenReturn(closeableDataSource);
        NativeDbLocksDao newDao = mock(NativeDbLocksDao.class);
        when(newDao.tryToAcquireLock(anyString(), anyString())).thenReturn(true);

        // Expected order: take the old DAO's data source, close it, switch the dao field to
        // newDao, then acquire each local lock again on newDao.
        locksService.replaceDaoAndRenewLocks(newDao);

        verify(daoMock).getDataSource();
        ((CloseableDataSource)verify(closeableDataSource)).close();
        NativeDbLocksDao nativeDbLocksDao = (NativeDbLocksDao) ReflectionTestUtils.getField(locksService, PostgresDbLocksService.class, "dao");
        assertEquals(nativeDbLocksDao, newDao);
        // Two local locks lead to two acquisitions on the new DAO, one for each lock.
        verify(newDao, times(2)).tryToAcquireLock(anyString(), anyString());
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void replaceDaoAndRenewLocksOneFails(boolean retryResult) throws IOException {
        NativeDbLockInfo lockInfo1 = NativeDbLockInfo.builder()
                .lockId(new LockId("category1", "key1"))
                .ownerId(ownerId + 1)
                .timestamp(1L)
                .build();
        NativeDbLockInfo lockInfo2 = NativeDbLockInfo.builder()
                .lockId(new LockId("category2", "key2"))
                .ownerId(ownerId + 1)
                .timestamp(1L)
                .build();
        locksService.localLocks.put(lockInfo1.getLockId(), lockInfo1);
        locksService.localLocks.put(lockInfo2.getLockId(), lockInfo2);
        DataSource closeableDataSource = mock(CloseableDataSource.class);
        when(daoMock.getDataSource()).thenReturn(closeableDataSource);
        NativeDbLocksDao newDao = mock(NativeDbLocksDao.class);
        when(newDao.tryToAcquireLock("category1", "key1")).thenReturn(true);
        // The second lock fails on its first try, and the retry returns retryResult.
        when(newDao.tryToAcquireLock("category2", "key2")).thenReturn(false, retryResult);

        locksService.replaceDaoAndRenewLocks(newDao);

        verify(daoMock).getDataSource();
        ((CloseableDataSource)verify(closeableDataSource)).close();
        NativeDbLocksDao nativeDbLocksDao = (NativeDbLocksDao) ReflectionTestUtils.getField(locksService, PostgresDbLocksService.class, "dao");
        assertEquals(nativeDbLocksDao, newDao);
        // 3 calls = 1 for key1 + 2 for key2, whichever way the retry goes, so a failed lock is
        // retried only once and replaceDaoAndRenewLocks returns normally in both cases.
        verify(newDao, times(3)).tryToAcquireLock(anyString(), anyString());
    }

    @Test
    void releaseExpiredLocksExcludingCategoriesOneExpired() {
        // Lock timestamps are built from System.nanoTime, so ages are measured on the same clock.
        long now = System.nanoTime();
        long lockExpirationTimeMinutes = 1;

        NativeDbLockInfo nativeDbLockInfo1 = createNativeDbLockInfo("category1", "key1", now - TimeUnit.MINUTES.toNanos(2));
        NativeDbLockInfo nativeDbLockInfo2 = createNativeDbLockInfo("category2", "key2", now - TimeUnit.MINUTES.toNanos(2));
        NativeDbLockInfo nativeDbLockInfo3 = createNativeDbLockInfo("category3", "key3", now - TimeUnit.MINUTES.toNanos(2));
        // At 30 seconds old, this lock is still inside the 1 minute limit.
        NativeDbLockInfo nativeDbLockInfo4 = createNativeDbLockInfo("category4", "key4", now - TimeUnit.SECONDS.toNanos(30));
        NativeDbLockInfo nativeDbLockInfo5 = createNativeDbLockInfo("category5", "key5", now - TimeUnit.MINUTES.toNanos(2));
        locksService.localLocks.put(nativeDbLockInfo1.getLockId(), nativeDbLockInfo1);
        locksService.localLocks.put(nativeDbLockInfo2.getLockId(), nativeDbLockInfo2);
        locksService.localLocks.put(nativeDbLockInfo3.getLockId(), nativeDbLockInfo3);
        locksService.localLocks.put(nativeDbLockInfo4.getLockId(), nativeDbLockInfo4);
        locksService.localLocks.put(nativeDbLockInfo5.getLockId(), nativeDbLockInfo5);

        // Exclude category1, category2 and category3
        Set<String> excludedCategories = Set.of("category1", "category2", "category3");
        // Locks 1 to 3 are excluded and lock 4 has not expired, so only lock 5 (2 minutes old, not
        // excluded) is released.
        locksService.releaseExpiredLocksExcludingCategories(excludedCategories, lockExpirationTimeMinutes);

        verify(locksService).releaseExpiredLocksExcludingCategories(excludedCategories, lockExpirationTimeMinutes);
        verify(locksService).getAllLocksCopy();
        verify(locksService).forceUnlock("category5", "key5");
        // The spy records calls that the service makes on itself, so this proves releaseExpired
        // touches no other lock and calls no other method of its own.
        verifyNoMoreInteractions(locksService);
    }

    @Test
    void releaseExpiredLocksByCategory() {
        long now = System.nanoTime();
        int lockExpirationTimeMinutes = 1;

        NativeDbLockInfo nativeDbLockInfo1 = createNativeDbLockInfo("category1", "key1", now - TimeUnit.SECONDS.toNanos(30));
        NativeDbLockInfo nativeDbLockInfo2 = createNativeDbLockInfo("category2", "key2", now - TimeUnit.MINUTES.toNanos(2));
        // Locks 3 to 5 are in the target category and 2 minutes old; key1 and key2 belong to other
        // categories, whatever their age.
        NativeDbLockInfo nativeDbLockInfo3 = createNativeDbLockInfo("category", "key3", now - TimeUnit.MINUTES.toNanos(2));
        NativeDbLockInfo nativeDbLockInfo4 = createNativeDbLockInfo("category", "key4", now - TimeUnit.MINUTES.toNanos(2));
        NativeDbLockInfo nativeDbLockInfo5 = createNativeDbLockInfo("category", "key5", now - TimeUnit.MINUTES.toNanos(2));
        locksService.localLocks.put(nativeDbLockInfo1.getLockId(), nativeDbLockInfo1);
        locksService.localLocks.put(nativeDbLockInfo2.getLockId(), nativeDbLockInfo2);
        locksService.localLocks.put(nativeDbLockInfo3.getLockId(), nativeDbLockInfo3);
        locksService.localLocks.put(nativeDbLockInfo4.getLockId(), nativeDbLockInfo4);
        locksService.localLocks.put(nativeDbLockInfo5.getLockId(), nativeDbLockInfo5);

        // Unlock category
        locksService.releaseExpiredLocksByCategory("category", lockExpirationTimeMinutes);

        verify(locksService).releaseExpiredLocksByCategory("category", lockExpirationTimeMinutes);
        verify(locksService).getAllLocksCopy();
        verify(locksService).forceUnlock("category", "key3");
        verify(locksService).forceUnlock("category", "key4");
        verify(locksService).forceUnlock("category", "key5");
        verifyNoMoreInteractions(locksService);
    }

    @Test
    void close() throws IOException {
        DataSource closeableDataSource = mock(CloseableDataSource.class);
        when(daoMock.getDataSource()).thenReturn(closeableDataSource);
        // The daemon is replaced by a mock, so close can be checked without a running daemon.
        locksService.recoveryDaemon = mock(NativeDbLocksConnRecoveryDaemon.class);

        // Closing the service has to close both the DAO's data source and the recovery daemon.
        locksService.close();

        ((CloseableDataSource)verify(closeableDataSource)).close();
        verify(locksService.recoveryDaemon).close();
    }

    @Test
    void closeFailuresThrowExceptionWithSuppressed() throws IOException {
        DataSource closeableDataSource = mock(CloseableDataSource.class);
        // Both closes fail, which shows that one failure does not prevent the other close from
        // being attempted.
        doThrow(new IOException("Exception from Dao")).when((CloseableDataSource)closeableDataSource).close();
        when(daoMock.getDataSource()).thenReturn(closeableDataSource);
        locksService.recoveryDaemon = mock(NativeDbLocksConnRecoveryDaemon.class);
        doThrow(new IOException("Exception from daemon")).when(locksService.recoveryDaemon).close();

        // The string passed to assertThrows is only the message shown if no IOException is thrown;
        // the exception's own message is not checked here.
        IOException ioException = assertThrows(IOException.class, () -> locksService.close(), "Exception from daemon");
        Throwable[] suppressed = ioException.getSuppressed();
        // The data source failure is attached as the single suppressed exception of the thrown
        // one.
        assertEquals(1, suppressed.length);
        assertTrue(Stream.of(suppressed).anyMatch(e -> e.getMessage().equals("Exception from Dao")));
    }

    // A data source that can also be closed, so the mock can verify close()
    private abstract static class CloseableDataSource implements DataSource, Closeable {}

    /**
     * Builds a lock for owner 1 whose timestamp is given in nanoTime units, so each caller sets
     * the lock's age.
     */
    private NativeDbLockInfo createNativeDbLockInfo(String category, String key, long timestamp) {
        return NativeDbLockInfo.builder()
                .lockId(new LockId(category, key))
                .timestamp(timestamp)
                .ownerId(1L)
                .build();
    }
}
