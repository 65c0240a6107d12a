package org.jalrenor.storage.concurrency;

import java.io.IOException;

/**
 * An internal extension of {@link NativeDbLocksService} used for connection recovery
 */
interface InternalNativeDbLocksService extends NativeDbLocksService {

    /**
     * @return A unique identification of the lock service
     */
    String getLockServiceId();
    /**
     * @return true if the DB connection of the service was dropped or replaced, false otherwise
     * @throws NativeLockingException In case checking the connection fails
     */
    boolean connectionWasDroppedOrReplaced() throws NativeLockingException;

    /**
     * Replaces the whole DAO and renews all currently held locks with the new connection.
     */
    void replaceDaoAndRenewLocks();

    /**
     * Closing releases the service's DB resources; the provider closes each service separately and
     * logs a failure instead of stopping.
     */
    @Override
    void close() throws IOException;
}
