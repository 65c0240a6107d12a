/*
 * Adapts a NativeDbLocksProvider to the ConflictsGuard interface for one fixed category and owner
 * id. Only getLock does work: it returns a NativeDbConflictGuard bound to this provider, category,
 * owner and the given key, so locking goes through that returned guard. Every other method throws
 * UnsupportedOperationException.
 */
package org.jalrenor.storage.concurrency;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jalrenor.common.concurrency.ConflictGuard;
import org.jalrenor.common.concurrency.ConflictsGuard;

public class NativeDbConflictsGuard implements ConflictsGuard<String> {

    private final NativeDbLocksProvider provider;
    private final String category;
    private final long ownerId;
    private static final String NOT_IMPLEMENTED_EXCEPTION = "Method has no implementation";


    /**
     * Category and owner id stay fixed for this object's lifetime, so every key locked through it
     * shares them.
     */
    public NativeDbConflictsGuard(NativeDbLocksProvider provider, String category, long ownerId) {
        this.provider = provider;
        this.category = category;
        this.ownerId = ownerId;
    }

    @Override
    public ConflictGuard getLock(String key) {
        // Builds a new guard object on each call rather than caching one per key.
        return new NativeDbConflictGuard(provider, category, key, ownerId);
    }

    @Override
    public boolean tryToLock(String key, long timeout, TimeUnit timeUnit) {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED_EXCEPTION);
    }

    @Override
    public void unlock(String key) {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED_EXCEPTION);
    }

    @Override
    public void forceUnlock(String key) {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED_EXCEPTION);
    }

    @Override
    public boolean isLocked(String key) {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED_EXCEPTION);
    }

    public int size() {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED_EXCEPTION);
    }

    public Set<String> keySet() {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED_EXCEPTION);
    }

}
