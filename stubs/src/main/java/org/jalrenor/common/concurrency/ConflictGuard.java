/*
 * Stand-in: a small working replacement of the maker's common library (org.jalrenor.common),
 * written from its callers in this project. Not the maker's code.
 */
package org.jalrenor.common.concurrency;

import java.util.concurrent.TimeUnit;

/**
 * A lock on one resource.
 */
public interface ConflictGuard {

    /**
     * @return true when the lock was taken within the timeout
     */
    boolean tryToLock(long timeout, TimeUnit timeUnit) throws InterruptedException;

    void unlock();
}
