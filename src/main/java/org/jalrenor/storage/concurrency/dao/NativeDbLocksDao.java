package org.jalrenor.storage.concurrency.dao;

import javax.sql.DataSource;

import org.jalrenor.storage.concurrency.NativeLockingException;

/**
 * Lock operations keyed by a category and a key; a lock is held by the database connection that
 * acquired it, not by a Java thread.
 */
public interface NativeDbLocksDao {

    /** Try to acquire lock, without waiting.
     *
     * @return True in case the lock was acquired, false otherwise
     */
    boolean tryToAcquireLock(String category, String key);

    /**
     * Check if lock is already acquired
     *
     * @return True in case the lock is locked
     */
    boolean isLocked(String category, String key);

    /**
     * Try to unlock a lock.
     * Please note that even if false is returned, it doesn't mean that a lock with the requested parameters does not exist.
     *
     * @return True in case the lock was released, false otherwise
     */
    boolean unlock(String category, String key);

    /**
     * The data source every lock query in this DAO runs against.
     */
    DataSource getDataSource();

    /**
     *
     * @return If failed -1 is returned, otherwise the connection PID.
     */
    int getConnectionPid();

    /**
     * @return If failed returning false, otherwise true in case the connection was terminated.
     */
    boolean terminateConnection(int pid);

    /**
     * @return Returns false in case the registration fails, otherwise true.
     */
    boolean registerLockService(String lockServiceId);

    /**
     * Throws NativeLockingException when the check itself fails, unlike the other methods, which
     * report failure through their return value.
     */
    boolean isLockServiceRegistered(String lockServiceId) throws NativeLockingException;
}
