/*
 * Declares lock operations keyed by category and key with a numeric owner id, plus bulk release of
 * locks older than a lease time in minutes. Extending AutoCloseable lets callers close a provider
 * in try-with-resources.
 */
package org.jalrenor.storage.concurrency;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public interface LockProvider extends AutoCloseable {

    /**
     * Declares TimeoutException, so callers must handle a failed wait separately from a false
     * result.
     */
    boolean tryToLock(String category, String key, long ownerId, long timeout, TimeUnit timeUnit)
            throws TimeoutException;

    boolean isLocked(String category, String key, long ownerId);

    boolean unlock(String category, String key, long ownerId);

    boolean forceUnlock(String category, String key);

    boolean isLockedByMe(String category, String key, long ownerId);

    Set<NativeDbLockInfo> getAllLocksCopy();

    void releaseExpiredLocksExcludingCategories(Set<String> excludedCategories, long maxLockLeaseTimeMinutes);

    void releaseExpiredLocksByCategory(String category, int maxLockLeaseTimeMinutes);
}
