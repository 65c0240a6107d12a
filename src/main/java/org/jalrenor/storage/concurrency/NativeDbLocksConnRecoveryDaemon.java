/*
 * Runs a background daemon thread that, after each sleep interval, asks every lock service whether
 * its DB connection was dropped or replaced and, if so, has it replace its DAO and renew its
 * locks. The provider creates and starts it with its own list of services and closes it first on
 * shutdown. Close only clears the running flag, so the loop ends at its next check, after the
 * current sleep and pass.
 */
package org.jalrenor.storage.concurrency;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

/**
 * Daemon that regularly tests connection on all {@link InternalNativeDbLocksService} instances.
 * If connection is dropped - replace DAO and renew all locks.
 *
 */
@Slf4j
class NativeDbLocksConnRecoveryDaemon extends Thread implements AutoCloseable {
    static final String NATIVE_DB_LOCKS_RECOVERY_INTERVAL_SLEEP_TIME_MILLIS = //
            "native.db.locks.recovery.interval.sleep.time.ms";
    /**
     * Read once at class load from a system property, defaulting to 1000; a non-numeric value
     * makes Integer.parseInt throw and class initialization fail.
     */
    private static final int SLEEP_TIME_INTERVAL_MILLIS = getSleepTimeIntervalMillis();

    private final AtomicBoolean running = new AtomicBoolean(true);
    private final List<InternalNativeDbLocksService> lockServices;

    public NativeDbLocksConnRecoveryDaemon(List<InternalNativeDbLocksService> lockServices) {
        super("Native DB Locks Connection Recovery");
        this.lockServices = lockServices;
        // As a daemon thread it does not keep the JVM alive if close is never called.
        setDaemon(true);
    }

    @Override
    public void run() {
        log.info("Native Locks Recovery daemon is started.");
        while (running.get()) {
            try {
                //noinspection BusyWait
                Thread.sleep(
                        SLEEP_TIME_INTERVAL_MILLIS); //Will break earlier if daemon was interrupted
            } catch (InterruptedException e) {
                log.trace("Interrupted while sleeping", e);
                // The interrupt flag is restored, and this iteration's recovery pass still runs.
                Thread.currentThread().interrupt();
            }
            runBackgroundRecovery();
        }
        log.info("Native Locks Recovery daemon is terminated.");
    }

    @VisibleForTesting
    void runBackgroundRecovery() {
        for (InternalNativeDbLocksService lockService : lockServices) {
            try {
                if (lockService.connectionWasDroppedOrReplaced()) {
                    log.info(
                            "Detected native locks DB connection dropped! Attempting to re-acquire all previous locks with new connection. LockService id: '{}'",
                            lockService.getLockServiceId());
                    lockService.replaceDaoAndRenewLocks();
                }
            } catch (Exception e) {
                log.error("Unexpected failure occurred: {}. Resuming work loop. LockService: '{}'", e.getMessage(),
                        lockService.getLockServiceId());
                log.debug("Unexpected failure occurred. Resuming work loop.", e);
            }
        }
    }

    @Override
    public void close() throws IOException {
        running.set(false);
    }

    private static int getSleepTimeIntervalMillis() {
        return Integer.parseInt(
                System.getProperty(NATIVE_DB_LOCKS_RECOVERY_INTERVAL_SLEEP_TIME_MILLIS, "1000"));
    }
}
