/*
 * Caches the results of slow callables as JSON bytes in a DAO-backed table, keyed by type plus
 * optional name. get first looks for a usable entry, then takes a per-key conflict guard so that
 * one caller runs the callable while others wait. A caller whose wait times out falls back to
 * whatever entry the DAO returns for time -1. Results are stored only when the call was slow
 * enough and the data small enough, with a lifetime scaled to the call's duration. evict and
 * runCleanup delete rows, and clearing hqcEnabled bypasses all of this.
 */
package org.jalrenor.storage.hqc.service;

import com.google.common.annotations.VisibleForTesting;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.concurrency.ConflictGuard;
import org.jalrenor.storage.hqc.HeavyQueryCacheUtils;
import org.jalrenor.storage.hqc.dao.HeavyQueryCacheDao;
import org.jalrenor.storage.hqc.exception.HeavyQueryCacheException;
import org.jalrenor.storage.hqc.model.HeavyQueryCacheConfig;
import org.jalrenor.storage.hqc.model.HeavyQueryCacheEntry;
import org.jalrenor.storage.id.DbNextIdGetterProvider;

@Slf4j
public class HeavyQueryCacheServiceImpl implements HeavyQueryCacheService {

    /**
     * Divisor that turns a byte length into kilobytes for the size limit in shouldCache.
     */
    private static final int SIZE_KB = 1024;
    /**
     * Passed to the DAO in place of the request start time; -1 is below every currentTimeMillis
     * value.
     */
    private static final long EXPIRED_ENTRY_TIME = -1;

    private final HeavyQueryCacheDao heavyQueryCacheDao;
    /**
     * Null when the two-argument constructor is used, in which case stored entries get id -1.
     */
    private DbNextIdGetterProvider dbNextIdGetterProvider;
    private HeavyQueryCacheConflictsGuardProvider conflictsGuardProvider;

    /**
     * When false, get runs the callable directly with no cache reads or writes.
     */
    @Setter
    private boolean hqcEnabled = true;

    public HeavyQueryCacheServiceImpl(HeavyQueryCacheDao heavyQueryCacheDao,
            HeavyQueryCacheConflictsGuardProvider conflictsGuardProvider) {
        this.heavyQueryCacheDao = heavyQueryCacheDao;
        this.conflictsGuardProvider = conflictsGuardProvider;
    }

    public HeavyQueryCacheServiceImpl(HeavyQueryCacheDao heavyQueryCacheDao,
            HeavyQueryCacheConflictsGuardProvider conflictsGuardProvider, DbNextIdGetterProvider dbNextIdGetterProvider) {
        this.heavyQueryCacheDao = heavyQueryCacheDao;
        this.conflictsGuardProvider = conflictsGuardProvider;
        this.dbNextIdGetterProvider = dbNextIdGetterProvider;
    }

    /**
     * Builds the key as hqcType plus "_" and name, for example "report" and "daily" give
     * "report_daily", while an empty name leaves just "report".
     */
    @Override
    public <T> T get(@NonNull Callable<T> callable, @NonNull Class<T> clazz, @NonNull String name, @NonNull String hqcType,
            @NonNull HeavyQueryCacheConfig hqcConfig, boolean forceRecalculation) {
        if (!hqcEnabled) {
            return callWhenDisabled(callable);
        }
        // Stays null unless tryToLock succeeded, because finally unlocks only a non-null guard.
        ConflictGuard lock = null;
        String lockName = null;
        try {
            long startTime = System.currentTimeMillis();
            log.debug("Started processing the request at: {}", startTime);
            lockName = hqcType + (StringUtils.isNotEmpty(name) ? "_" + name : "");

            // Reading before locking lets hits skip the guard entirely.
            T cached = tryReadFromCache(lockName, startTime, clazz, forceRecalculation);
            if (cached != null) {
                return cached;
            }

            // Waits up to getThreadLockPeriod seconds for the holder computing this key.
            lock = conflictsGuardProvider.get().getLock(lockName);
            if (lock.tryToLock(hqcConfig.getThreadLockPeriod(), TimeUnit.SECONDS)) {
                log.debug("Acquired hqc lock for: {}", lockName);
                // The guarded path reads the cache again, since the previous holder may have just
                // stored a fresh result.
                return getWithLockAcquired(callable, lockName, startTime, clazz, hqcConfig, forceRecalculation);
            }

            // Not acquired, so it must not be released in finally.
            lock = null;
            log.debug("Fetching expired entry from cache");
            T result = readFromHeavyQueryCache(lockName, EXPIRED_ENTRY_TIME, clazz);
            // With no entry at all, neither a computed nor a stale value can be returned.
            if (result == null) {
                throw new HeavyQueryCacheException("The query is in progress, but a timeout has occurred for the current request");
            }

            log.info("Found expired entry for '{}', returning it", lockName);
            return result;
        } catch (InterruptedException e) {
            log.error("Failed to acquire hqc lock for: {}", lock, e);
            // Only tryToLock is interrupted, so the lock was never acquired and must not be unlocked.
            lock = null;
            Thread.currentThread().interrupt();
            return null;
        } finally {
            if (lock != null) {
                lock.unlock();
                log.debug("Released hqc lock for: {}", lockName);
            }
        }
    }

    /**
     * A forced recalculation ignores the cache even under the guard, otherwise this is the second
     * check after the guard was won.
     */
    private <T> T getWithLockAcquired(Callable<T> callable, String lockName, long startTime, Class<T> clazz,
            HeavyQueryCacheConfig hqcConfig, boolean forceRecalculation) {
        if (forceRecalculation) {
            return getCallableQueryResult(callable, lockName, hqcConfig);
        }
        T result = readFromHeavyQueryCache(lockName, startTime, clazz);
        return result != null ? result : getCallableQueryResult(callable, lockName, hqcConfig);
    }

    /**
     * Unlike the enabled path, which wraps callable failures in HeavyQueryCacheException, this
     * logs them and returns null.
     */
    private <T> T callWhenDisabled(Callable<T> callable) {
        try {
            log.debug("Heavy query cache is disabled");
            return callable.call();
        } catch (Exception e) {
            log.error("Callable failed", e);
            return null;
        }
    }

    /**
     * Returns null both on a miss and when forceRecalculation is set, so the caller proceeds to
     * the guard.
     */
    private <T> T tryReadFromCache(String lockName, long startTime, Class<T> clazz, boolean forceRecalculation) {
        if (forceRecalculation) {
            log.debug("Force recalculation requested, skipping cache read");
            return null;
        }
        T result = readFromHeavyQueryCache(lockName, startTime, clazz);
        if (result != null) {
            log.debug("Found cached result, returning it");
            return result;
        }
        return null;
    }

    @Override
    public void evict(@NonNull String hqcType, Object... keyAttributes) {
        // The key is built the same way as in get, so the delete targets the same cacheKey when
        // getName yields the name get was given.
        String name = HeavyQueryCacheUtils.getName(hqcType, keyAttributes);
        try {
            String cacheKey = hqcType + (StringUtils.isNotEmpty(name) ? "_" + name : "");
            log.debug("Evicting hqc entity for: {}", cacheKey);
            HeavyQueryCacheEntry cacheEntry = HeavyQueryCacheEntry.builder()
                .cacheKey(cacheKey)
                .build();
            heavyQueryCacheDao.delete(cacheEntry);
        } catch (Exception e) {
            throw new HeavyQueryCacheException(String.format("Failed to evict name=%s, type=%s,: %s",
                name, hqcType, e.getMessage()), e);
        }
    }

    @Override
    public int runCleanup() {
        try {
            long currentTimeMillis = System.currentTimeMillis();
            int count = 0;
            // Uses the time captured once before the loop; each round fetches entries expired as
            // of then and deletes them, and it stops when a fetch comes back empty.
            while (true) {
                List<HeavyQueryCacheEntry> expiredEntries = heavyQueryCacheDao.getExpiredEntries(currentTimeMillis);
                if (expiredEntries.isEmpty()) {
                    break;
                }

                heavyQueryCacheDao.delete(expiredEntries);
                log.trace("Deleted all expired entries: {}", expiredEntries);
                count += expiredEntries.size();
            }
            log.trace("Finished running cleanup");
            log.info("Cleanup deleted {} expired entries from heavy query cache", count);
            return count;
        } catch (SQLException e) {
            throw new HeavyQueryCacheException("Failed to run cleanup: " + e.getMessage(), e);
        }
    }

    /**
     * Returns null for a missing entry and for data that fails to deserialize; only SQL errors
     * propagate.
     */
    @Nullable
    private <T> T readFromHeavyQueryCache(String cacheKey, long time, Class<T> clazz) {
        try {
            HeavyQueryCacheEntry hqcEntry = heavyQueryCacheDao.getCachedResponse(cacheKey, time);
            log.debug("Reading from the cache, found: {} ", hqcEntry);
            return convertToObject(hqcEntry, clazz);
        } catch (SQLException e) {
            throw new HeavyQueryCacheException("An error has occurred when reading from cache '" +
                    cacheKey + "': " + e.getMessage(), e);
        }
    }

    private <T> T getCallableQueryResult(Callable<T> callable, String cacheKey, HeavyQueryCacheConfig hqcConfig) {
        try {
            long startTime = System.currentTimeMillis();
            T result = callable.call();
            // Adding 1 makes an instant call measure 1 ms, so the duration scaled by the expiry
            // factor is never zero.
            long callableDuration = System.currentTimeMillis() - startTime + 1;
            log.debug("Callable duration: {} ms", callableDuration);
            // A null result becomes an empty array, so it has length 0 and can still be stored.
            byte[] data = convertToBytes(result);
            log.debug("Data length: {} bytes", data.length);

            if (shouldCache(callableDuration, data.length, hqcConfig)) {
                // Without an id provider the entry is stored with id -1.
                long id = dbNextIdGetterProvider != null ? dbNextIdGetterProvider.get().nextId() : -1;
                long cacheTime = System.currentTimeMillis();
                log.debug("Cache time: {}", cacheTime);
                long expiryTime = getExpiryTime(cacheTime, callableDuration, hqcConfig);
                log.debug("Calculated expiry time: {}", expiryTime);
                HeavyQueryCacheEntry cacheEntry = HeavyQueryCacheEntry.builder()
                    .id(id)
                    .cacheKey(cacheKey)
                    .cacheTime(cacheTime)
                    .expiryTime(expiryTime)
                    .data(data)
                    .build();
                // Existing rows for the key are deleted before the insert so the new entry
                // replaces them.
                heavyQueryCacheDao.delete(cacheEntry);
                log.debug("Deleted old cache entries for: {}", cacheKey);
                heavyQueryCacheDao.create(cacheEntry);
                log.debug("Created cache entry: {}", cacheEntry);
            }
            return result;
        } catch (Exception e) {
            throw new HeavyQueryCacheException("Failed to fetch response for '" + cacheKey + "': " + e.getMessage(), e);
        }
    }

    @VisibleForTesting
    boolean shouldCache(long callableDuration, int blobLength, HeavyQueryCacheConfig hqcConfig) {
        boolean shouldCache = callableDuration > hqcConfig.getMinCallableDurationMillis() &&
                ((double) blobLength) / SIZE_KB < hqcConfig.getMaxBlobSizeKb();
        log.debug("Should cache: {}", shouldCache);
        return shouldCache;
    }

    @VisibleForTesting
    long getExpiryTime(long cacheTime, long callableDuration, HeavyQueryCacheConfig hqcConfig) {
        long cachePeriod = callableDuration * hqcConfig.getExpiryFactor();
        if (cachePeriod > hqcConfig.getExpiryUpperBound()) {
            return cacheTime + hqcConfig.getExpiryUpperBound();
        }

        if (cachePeriod < hqcConfig.getExpiryLowerBound()) {
            return cacheTime + hqcConfig.getExpiryLowerBound();
        }

        return cacheTime + cachePeriod;
    }

    /**
     * Any conversion failure is logged and reported as a miss, so a corrupt entry gets recomputed
     * by the guard holder.
     */
    private <T> T convertToObject(HeavyQueryCacheEntry hqcEntry, Class<T> clazz) {
        log.trace("Entry: {}, Class: {}", hqcEntry, clazz);
        if (hqcEntry != null) {
            try {
                T value = JsonUtils.getInstance().readValue(hqcEntry.getData(), clazz);
                log.trace("Converted {} to {} object: {}", hqcEntry.getData(), clazz.getName(), value);
                return value;
            } catch (Exception e) {
                log.error("Failed to convert data to {} object.", clazz.getName(), e);
                log.trace("Data: {}", hqcEntry.getData());
                return null;
            }
        }
        return null;
    }

    private <T> byte[] convertToBytes(T data) {
        log.trace("Data: {}", data);
        if (data != null) {
            byte[] bytes = JsonUtils.getInstance().valueToByteArray(data);
            log.trace("Converted to bytes: {}", bytes);
            return bytes;
        }
        return new byte[0];
    }
}
