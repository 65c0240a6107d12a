/*
 * Binds one lock, named by a category and key, and one owner id to a NativeDbLocksProvider, so
 * callers use it as a ConflictGuard without passing those values again. Every call goes to the
 * provider, which picks a lock service from the owner id.
 */
package org.jalrenor.storage.concurrency;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.concurrency.ConflictGuard;

/**
 * Implementation of a conflict guard service that uses the DB as a lock/synchronization mechanism
 *
 */
@Slf4j
public class NativeDbConflictGuard implements ConflictGuard {
    private final NativeDbLocksProvider provider;
    private final String category;
    private final String key;
    private final long ownerId;

    public NativeDbConflictGuard(NativeDbLocksProvider provider, String category, String key, long ownerId) {
        this.provider = provider;
        this.category = category;
        this.key = key;
        this.ownerId = ownerId;
    }

    @Override
    public boolean tryToLock(long timeout, TimeUnit timeUnit) {
        try {
            return provider.tryToLock(category, key, ownerId, timeout, timeUnit);
        } catch (TimeoutException e) {
            // A timeout is logged briefly at debug and with its stack only at trace, and callers
            // see it as a failed attempt.
            log.debug("Timed out while trying to acquire lock: {}. {}", new LockId(category, key), e.getMessage());
            log.trace("Timed out while trying to acquire lock.", e);
            return false;
        }
    }

    @Override
    public void unlock() {
        provider.unlock(category, key, ownerId);
    }

    /**
     * Force unlocking a lock.
     */
    public void forceUnlock() {
        // No owner id is passed, so the provider searches every lock service for this lock.
        provider.forceUnlock(category, key);
    }

    /**
     * @return 'true' if the lock is currently held, 'false' otherwise.
     */
    public boolean isLocked() {
        return provider.isLocked(category, key, ownerId);
    }
}
