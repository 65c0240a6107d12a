/*
 * Stand-in: a small working replacement of the maker's common library (org.jalrenor.common),
 * written from its callers in this project. Not the maker's code.
 */
package org.jalrenor.common.concurrency;

import java.util.concurrent.TimeUnit;

/**
 * Locks on resources by key.
 */
public interface ConflictsGuard<K> {

    ConflictGuard getLock(K key);

    boolean tryToLock(K key, long timeout, TimeUnit timeUnit) throws InterruptedException;

    void unlock(K key);

    void forceUnlock(K key);

    boolean isLocked(K key);
}
