/*
 * Holds named locks in a database through a DAO and mirrors each lock taken through this service
 * in a local map keyed by category and key. Ownership checks and reentrancy detection use that map
 * without a database round trip. Acquisition stamps a lock record with its start time, then
 * repeats a single database attempt with a sleep that grows fourfold up to a configured cap, until
 * it succeeds or times out. Each DAO's connection is registered under a random service id;
 * replacing the DAO closes the old data source and re-acquires every locally recorded lock.
 * Methods that change the map or the DAO synchronize on the instance.
 */
package org.jalrenor.storage.concurrency;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.concurrency.dao.NativeDbLocksDao;
import org.jalrenor.storage.concurrency.dao.NativeDbLocksDaoFactory;

/**
 * Internal native DB lock service based on Postgres.
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class PostgresDbLocksService implements InternalNativeDbLocksService {
    /**
     * Pause between the first renewal pass and the retry pass, read once from a system property
     * with a default of 1000 ms; a non-numeric value makes class initialization fail with
     * NumberFormatException.
     */
    private static final long SLEEP_TIME_DURING_LOCKS_RENEWAL_MS = Long.parseLong(
            System.getProperty("native.db.locks.sleep.time.during.locks.renewal.ms", "1000"));

    /**
     * Each entry's timestamp is the nanoTime at which acquisition began, and expiry sweeps measure
     * from it; a concurrent map because getAllLocksCopy and isLockedByMe read it without the
     * instance lock.
     */
    @VisibleForTesting
    final Map<LockId, NativeDbLockInfo> localLocks = new ConcurrentHashMap<>();
    /**
     * Generated once per instance; it names the data source and is registered through every DAO
     * this service creates.
     */
    @VisibleForTesting
    final String lockServiceId = UUID.randomUUID().toString();
    /**
     * Replaced wholesale by replaceDaoAndRenewLocks; every DAO stored here has had lockServiceId
     * registered, since creation throws otherwise.
     */
    private NativeDbLocksDao dao;

    /**
     * Backoff start and cap in nanoseconds, converted once from the configured milliseconds.
     */
    private long dbLockInitialTimeNanos;
    private long dbLockMaxWaitTimeNanos;
    private NativeDbDatasourceConfig config;

    /**
     * The config field must be set before the DAO is created because creation reads it;
     * lockServiceId is already set by its field initializer. A failed registration throws
     * IllegalStateException out of the constructor.
     */
    protected PostgresDbLocksService(NativeDbDatasourceConfig config) {
        this.config = config;
        this.dbLockInitialTimeNanos = TimeUnit.MILLISECONDS.toNanos(config.dbLockInitialSleepTimeMs());
        this.dbLockMaxWaitTimeNanos = TimeUnit.MILLISECONDS.toNanos(config.dbLockMaxSleepTimeMs());
        this.dao = createDaoAndStampConnectionWithServiceId();
    }

    @Override
    public boolean tryToLock(String category, String key, long ownerId, long timeout, TimeUnit timeUnit)
            throws TimeoutException {

        // Converted to nanoseconds to compare with nanoTime differences, e.g. 2 SECONDS becomes
        // 2000000000; a timeout of zero or less allows a single attempt, because waitLimitedTime
        // then throws at once.
        timeout = timeUnit.toNanos(timeout);
        long start = System.nanoTime();

        // The start time doubles as the lock's timestamp, so the retry deadline and later expiry
        // checks are both measured from this moment.
        NativeDbLockInfo lockInfo = NativeDbLockInfo
                .builder()
                .lockId(new LockId(category, key))
                .ownerId(ownerId)
                .timestamp(start)
                .build();

        log.debug("Service id: '{}' acquiring lock: {}", lockServiceId, lockInfo.getLockId());

        return acquireLockWithRetry(lockInfo, timeout);
    }

    @Override
    public synchronized void replaceDaoAndRenewLocks() {
        log.info("Service id: '{}' initiating replace dao and renew locks.", lockServiceId);
        NativeDbLocksDao newDao = createDaoAndStampConnectionWithServiceId();
        NativeDbLocksDao oldDao = this.dao;

        this.dao = newDao;
        closeDataSource(oldDao);
        log.trace("Service id: '{}' dao was replaced. Renewing the locks...", lockServiceId);
        renewLocks();
        log.info("Service id: '{}' replace dao and renew locks completed.", lockServiceId);
    }

    @Override
    public void close() throws IOException {
        // Only a Closeable data source is closed; the local map is left unchanged.
        if (dao.getDataSource() instanceof Closeable closeableDataSource) {
            closeableDataSource.close();
        }
    }

    @Override
    public synchronized boolean isLocked(String category, String key) {
        LockId lockId = new LockId(category, key);
        // A lock held through another service is seen only by the DAO query; the local check
        // answers first for locks held here.
        return isLockedLocally(lockId) || dao.isLocked(category, key);
    }

    @Override
    public synchronized boolean unlock(String category, String key, long ownerId) {
        LockId lockId = new LockId(category, key);
        // Only the owner recorded locally may unlock; with no local entry the message reports the
        // real owner as null.
        if (!isLockedByMe(category, key, ownerId)) {
            IllegalStateException e = new IllegalStateException(String.format(
                    "Service id: '%s' cannot unlock owned lock with category: '%s' and key '%s'. My ownerId: %s, real owner Id: %s",
                    lockServiceId, category, key, ownerId, getOwnerId(lockId)));
            if (log.isDebugEnabled()) {
                log.debug("", e);
            }
            throw e;
        }

        // The local entry is removed before the database release, so it is gone even when the DAO
        // returns false.
        localLocks.remove(lockId);
        return dao.unlock(category, key);
    }

    @Override
    public synchronized boolean forceUnlock(String category, String key) {
        LockId lockId = new LockId(category, key);
        localLocks.remove(lockId);
        return dao.unlock(category, key);
    }

    @Override
    public boolean isLockedByMe(String category, String key, long ownerId) {
        return isLockedByMe(new LockId(category, key), ownerId);
    }

    @Override
    public synchronized void releaseExpiredLocksExcludingCategories(Set<String> excludedCategories,
            long maxLockLeaseTimeMinutes) {
        // Works on a snapshot because forceUnlock removes map entries during the sweep. With a
        // limit of 30 minutes, a lock 31 minutes old is released, while one 30 minutes 59 seconds
        // old is kept because the age truncates to 30.
        Set<NativeDbLockInfo> allCachedLocks = getAllLocksCopy();
        allCachedLocks.stream()
                .filter(lock -> !excludedCategories.contains(lock.getCategory()))
                .filter(lock -> isLockExpired(lock, maxLockLeaseTimeMinutes))
                .forEach(lock -> forceUnlock(lock.getCategory(), lock.getKey()));
    }

    @Override
    public synchronized void releaseExpiredLocksByCategory(String category, int maxLockLeaseTimeMinutes) {
        Set<NativeDbLockInfo> allCachedLocks = getAllLocksCopy();
        allCachedLocks.stream()
                .filter(lock -> lock.getCategory().equals(category))
                .filter(lock -> isLockExpired(lock, maxLockLeaseTimeMinutes))
                .forEach(lock -> forceUnlock(lock.getCategory(), lock.getKey()));
    }

    @Override
    public String getLockServiceId() {
        return lockServiceId;
    }

    @Override
    public boolean connectionWasDroppedOrReplaced() throws NativeLockingException {
        // True when the current DAO no longer finds this service id registered.
        return !dao.isLockServiceRegistered(lockServiceId);
    }

    @Override
    public Set<NativeDbLockInfo> getAllLocksCopy() {
        // A snapshot; later changes to localLocks do not show in it.
        return localLocks.values().stream().collect(Collectors.toUnmodifiableSet());
    }

    @VisibleForTesting
    synchronized boolean tryToLockWithoutRetry(NativeDbLockInfo lockInfo) {

        boolean lockedLocally = isLockedLocally(lockInfo.getLockId());

        if (lockedLocally) {
            log.debug("Service id: '{}' The requested lock is already locked locally: {}", lockServiceId,
                    lockInfo.getLockId());
            // The same owner asking again is rejected with an exception rather than false, so the
            // retry loop does not wait out the whole timeout; a different owner gets false and may
            // retry.
            if (isLockedByMe(lockInfo.getLockId(), lockInfo.getOwnerId())) {
                throw new IllegalStateException(String.format("Service id: '%s' reentrant lock is not allowed: %s",
                        lockServiceId, lockInfo));
            }

            return false;
        }

        log.debug("Service id: '{}' attempting to acquire lock through the db: {}", lockServiceId, lockInfo);
        // The local entry is added only after the database confirms the lock.
        if (dao.tryToAcquireLock(lockInfo.getCategory(), lockInfo.getKey())) {
            localLocks.put(lockInfo.getLockId(), lockInfo);
            long timeTookToAcquireLock = System.nanoTime() - lockInfo.getTimestamp();
            log.debug("Service id: '{}' lock acquired in '{}' milliseconds. acquired lock: '{}'", lockServiceId,
                    TimeUnit.NANOSECONDS.toMillis(timeTookToAcquireLock), lockInfo);
            return true;
        }
        return false;
    }

    private boolean isLockExpired(NativeDbLockInfo lock, long maxLockLeaseTimeMinutes) {
        // The elapsed time truncates to whole minutes, so 59 minutes 59 seconds counts as 59.
        boolean lockExpired = TimeUnit.NANOSECONDS.toMinutes(System.nanoTime() - lock.getTimestamp())
                > maxLockLeaseTimeMinutes;
        if (lockExpired) {
            log.trace("Found expired lock: '{}'", lock);
        }
        return lockExpired;
    }

    private boolean acquireLockWithRetry(NativeDbLockInfo lockInfo, long timeout) throws TimeoutException {
        // With an initial 10 ms and a cap of 500 ms the sleeps go 10, 40, 160, 500, 500 ms, each
        // further limited by the time left before the timeout.
        long sleepTime = dbLockInitialTimeNanos;
        while (true) {
            log.trace("Service id: '{}' attempting to acquire lock for: {}", lockServiceId, lockInfo);
            if (tryToLockWithoutRetry(lockInfo)) {
                return true;
            }
            // The loop ends only when the lock is acquired or the timeout is thrown.
            // Go to sleep and or throw timeout.
            waitLimitedTime(lockInfo.getTimestamp(), timeout, sleepTime);
            sleepTime = Math.min(sleepTime * 4, dbLockMaxWaitTimeNanos);
            log.trace("Waiting while trying to acquiring lock for: {}", lockInfo);
        }
    }

    private void renewLocks() {
        // The map is cleared after the snapshot; otherwise each lock would be found locally and
        // the attempt would throw for reentrancy instead of going to the database.
        Set<NativeDbLockInfo> allLocksCopy = getAllLocksCopy();
        Set<NativeDbLockInfo> failedToRenewLocks = Sets.newHashSet();
        localLocks.clear();
        for (NativeDbLockInfo lockCopy : allLocksCopy) {
            boolean locked = tryToLockWithoutRetry(lockCopy);
            // If we fail to renew the lock, add it to the failed-to-renew set. We will try to renew these locks again
            // after a short wait.
            if (!locked) {
                failedToRenewLocks.add(lockCopy);
            } else {
                log.trace("Service id: '{}' Re-acquired lock due to dropped connection: {}", lockServiceId, lockCopy);
            }
        }
        // Locks that still fail after the second pass stay out of localLocks and are only logged.
        // An interrupt restores the flag and the retry pass runs immediately.
        if (!failedToRenewLocks.isEmpty()) {
            try {
                Thread.sleep(SLEEP_TIME_DURING_LOCKS_RENEWAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            Iterator<NativeDbLockInfo> iterator = failedToRenewLocks.iterator();
            while (iterator.hasNext()) {
                NativeDbLockInfo failedToRenewLock = iterator.next();
                boolean locked = tryToLockWithoutRetry(failedToRenewLock);
                if (locked) {
                    iterator.remove();
                }
            }

            if (!failedToRenewLocks.isEmpty()) {
                // Never zero here, since a non-empty failed set comes from a non-empty snapshot.
                int numLocks = allLocksCopy.size();
                int numFailedToRenewLocks = failedToRenewLocks.size();
                log.error("Service id: '{}' failed to re-acquire {} out of {} locks ({}%)", lockServiceId,
                        numFailedToRenewLocks, numLocks, ((double) numFailedToRenewLocks / numLocks) * 100);
            }
        }
    }

    private void closeDataSource(NativeDbLocksDao daoToClose) {
        try {
            // A close failure is logged, not thrown, so DAO replacement and registration checks
            // continue.
            if (daoToClose.getDataSource() instanceof Closeable closeableDataSource) {
                closeableDataSource.close();
                log.info("Service id: '{}' old datasource closed successfully.", lockServiceId);
            }
        } catch (IOException e) {
            log.error("Service id: '{}' failed to close old datasource", lockServiceId, e);
        }
    }

    private boolean isLockedByMe(LockId lockId, long ownerId) {
        if (!isLockedLocally(lockId)) {
            return false;
        }

        // The lock may be released between the two reads, leaving no owner.
        Long savedOwnerId = getOwnerId(lockId);
        // The null check covers a release between the two map reads and avoids unboxing null.
        return savedOwnerId != null && ownerId == savedOwnerId;
    }

    private Long getOwnerId(LockId lockId) {
        NativeDbLockInfo lockInfo = localLocks.get(lockId);
        return lockInfo == null ? null : lockInfo.getOwnerId();
    }

    private boolean isLockedLocally(LockId lockId) {
        return localLocks.containsKey(lockId);
    }


    /**
     * With a 1000 ms timeout, 900 ms elapsed and a 400 ms step, it sleeps 100 ms; the next call
     * finds 1000 ms elapsed and throws, reporting the full timeout.
     */
    private void waitLimitedTime(long startTime, long timeout, long sleepTime) throws TimeoutException {
        long currentTime = System.nanoTime();
        long waitingTime = currentTime - startTime;
        if (timeout > 0 && waitingTime < timeout) {
            long maxTimeToWait = timeout - waitingTime;

            long timeToSleep = Math.min(sleepTime, maxTimeToWait);
            sleep(timeToSleep);
        } else {
            throw new TimeoutException(
                    "Couldn't acquire lock for: " + TimeUnit.NANOSECONDS.toMillis(timeout) + " milliseconds");
        }
    }

    private void sleep(long timeToSleep) {
        // Truncates to milliseconds, so a step under 1 ms sleeps zero. Once the interrupt flag is
        // restored, later Thread.sleep calls throw at once, so the retry loop keeps trying without
        // pausing until the timeout.
        timeToSleep = TimeUnit.NANOSECONDS.toMillis(timeToSleep);
        try {
            log.trace("Going to sleep for: {} milliseconds", timeToSleep);
            Thread.sleep(timeToSleep);
        } catch (InterruptedException e) {
            log.warn("Interrupted exception occur while waiting to acquire lock.", e);
            Thread.currentThread().interrupt();
        }
    }

    private NativeDbLocksDao createDaoAndStampConnectionWithServiceId() {
        // The configured database type picks the DAO implementation; the data source name carries
        // the service id.
        NativeDbLocksDao newDao = NativeDbLocksDaoFactory.create(config.dbProps().getDbType(),
                DataSourceFactory.create("PostgresDbLocksService_" + lockServiceId, config.dbProps()));
        boolean serviceRegistered = newDao.registerLockService(lockServiceId);
        if (!serviceRegistered) {
            log.error("Cannot register lock service id: '{}'", lockServiceId);
            closeDataSource(newDao);
            throw new IllegalStateException("Cannot register lock service id: " + lockServiceId);
        }
        return newDao;
    }
}
