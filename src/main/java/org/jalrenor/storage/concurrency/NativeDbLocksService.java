package org.jalrenor.storage.concurrency;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Basic locking service for native db locks.
 */
public interface NativeDbLocksService extends AutoCloseable {

    /**
     * Try to lock if not already locked.
     *
     * @param category Lock category - i.e. "my table" or "my resource type"
     * @param key      Lock key to lock - i.e. "my class" or "my resource key"
     * @return True if successfully locked, false if already locked
     */
    boolean tryToLock(String category, String key, long ownerId, long timeout, TimeUnit timeUnit)
            throws TimeoutException;

    /**
     * Checks whether the given lock is held.
     *
     * @param category Lock category - i.e. "my table" or "my resource type"
     * @param key      Lock key to lock - i.e. "my class" or "my resource key"
     * @return True if the lock is held, false otherwise
     */
    boolean isLocked(String category, String key);

    /**
     * Unlocks the given category & key only if the given owner holds the lock
     *
     * @param category Lock category - i.e. "my table" or "my resource type"
     * @param key      Lock key - i.e. "my class" or "my resource key"
     * @return True if the lock found and unlocked, false otherwise.
     */
    boolean unlock(String category, String key, long ownerId);

    /**
     * Forcefully unlocks the given category & key. For external use, when unlocking a lock acquired by different owner.
     *
     * @param category Lock category - i.e. "my table" or "my resource type"
     * @param key      Lock key - i.e. "my class" or "my resource key"
     * @return True if the lock found and unlocked, false otherwise.
     */
    boolean forceUnlock(String category, String key);


    /**
     * Check if this owner has locked key
     *
     * @param category Lock category - i.e. "my table" or "my resource type"
     * @param key      Lock key to lock - i.e. "my class" or "my resource key"
     * @param ownerId  Owner id
     * @return True if owner has locked this key, False otherwise
     */
    boolean isLockedByMe(String category, String key, long ownerId);


    /**
     * Release locks held longer than the maximal lease time.
     *
     * @param excludedCategories:       Set of lock categories that should be excluded from purging procedure
     * @param maxLockLeaseTimeMinutes maximal lease time of a lock, in minutes
     */
    void releaseExpiredLocksExcludingCategories(Set<String> excludedCategories, long maxLockLeaseTimeMinutes);

    /**
     * @param category                lock category to delete all of the locks for.
     * @param maxLockLeaseTimeMinutes maximal lease time of a lock, in minutes
     */
    void releaseExpiredLocksByCategory(String category, int maxLockLeaseTimeMinutes);

    /**
     * Return a copy of the lock set
     */
    Set<NativeDbLockInfo> getAllLocksCopy();
}
