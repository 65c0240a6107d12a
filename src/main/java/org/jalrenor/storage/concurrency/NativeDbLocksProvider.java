/*
 * Spreads native DB locks over a list of lock services built from the config's pool size, routing
 * each owner-based call to one service chosen by the owner id modulo the list size. Calls without
 * an owner, such as force unlock, lock listing and expired-lock release, go to every service. A
 * recovery daemon started on the same list watches each service's connection. Close stops the
 * daemon, closes each service and empties the list, after which owner-based calls return false.
 */
package org.jalrenor.storage.concurrency;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.Nullable;
import org.jalrenor.storage.util.RetryUtils;

/**
 * Lock provider for native DB lock management.
 * Locks are distributed between a pool of lock services, chosen by the owner id.
 *
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class NativeDbLocksProvider implements LockProvider {
    @VisibleForTesting
    List<InternalNativeDbLocksService> lockServices = new ArrayList<>();
    private NativeDbLocksConnRecoveryDaemon recoveryDaemon;

    public NativeDbLocksProvider(NativeDbDatasourceConfig config) {
        initServices(config);
    }

    /**
     * Creates a lock service for every pool slot and starts the recovery daemon.
     * In case the initialization of any service fails then retry it.
     *
     * @param config - The config for creating a service
     */
    @VisibleForTesting
    void initServices(NativeDbDatasourceConfig config) {
        // Each service is created and added inside a retried task; a pool size of zero leaves the
        // list empty, so owner-based calls log a warning and return false.
        for (int i = 0; i < config.poolSize(); i++) {
            RetryUtils.runWithRetry("initNativeLockService",
                    () -> {
                        InternalNativeDbLocksService nativeDbLocksService = NativeDbLocksServiceFactory.create(config);
                        lockServices.add(nativeDbLocksService);
                    }, 2, 100
            );
        }
        // The daemon starts only after all services are added, and it receives this same list
        // rather than a copy.
        RetryUtils.runWithRetry("initRecoveryDaemon",
                () -> initRecoveryDaemon(lockServices), 2, 100);
    }

    @Override
    public boolean tryToLock(String category, String key, long ownerId, long timeout, TimeUnit timeUnit) throws TimeoutException {
        NativeDbLocksService lockService = getServiceForOwner(ownerId);
        // While the list is unchanged, an owner id always maps to the same service, so unlock and
        // isLockedByMe must use the owner id that was used to lock.
        return lockService != null && lockService.tryToLock(category, key, ownerId, timeout, timeUnit);
    }

    @Override
    public boolean isLocked(String category, String key, long ownerId) {
        NativeDbLocksService lockService = getServiceForOwner(ownerId);
        // The owner id only chooses the service; the service is asked whether anyone holds the
        // lock, not whether this owner does.
        return lockService != null && lockService.isLocked(category, key);
    }

    @Override
    public boolean unlock(String category, String key, long ownerId) {
        NativeDbLocksService lockService = getServiceForOwner(ownerId);
        return lockService != null && lockService.unlock(category, key, ownerId);
    }

    @Override
    public boolean forceUnlock(String category, String key) {
        // The owner is unknown, so services are tried in list order and the first one that reports
        // a removal ends the search.
        for (NativeDbLocksService locksService : lockServices) {
            boolean unlocked = locksService.forceUnlock(category, key);
            if (unlocked) {
                log.trace("Force unlocked lock with category: {} and key: {}", category, key);
                return true;
            }
        }
        log.trace("Failed to force unlock. Lock with category: {} and key: {} was not found", category, key);
        return false;
    }

    @Override
    public boolean isLockedByMe(String category, String key, long ownerId) {
        NativeDbLocksService lockService = getServiceForOwner(ownerId);
        return lockService != null && lockService.isLockedByMe(category, key, ownerId);

    }

    @Override
    public Set<NativeDbLockInfo> getAllLocksCopy() {
        // Merges every service's set; equal entries collapse into one element of the unmodifiable
        // result.
        return this.lockServices.stream()
                .map(NativeDbLocksService::getAllLocksCopy)
                .flatMap(Collection::stream)
                .collect(Collectors.toUnmodifiableSet());
    }

    @Override
    public void releaseExpiredLocksExcludingCategories(Set<String> excludedCategories, long maxLockLeaseTimeMinutes) {
        for (InternalNativeDbLocksService lockService : lockServices) {
            lockService.releaseExpiredLocksExcludingCategories(excludedCategories, maxLockLeaseTimeMinutes);
        }
    }

    @Override
    public void releaseExpiredLocksByCategory(String category, int maxLockLeaseTimeMinutes) {
        for (InternalNativeDbLocksService lockService : lockServices) {
            lockService.releaseExpiredLocksByCategory(category, maxLockLeaseTimeMinutes);
        }
    }

    @Override
    public void close() throws Exception {
        // The daemon's running flag is cleared before any service is closed; a service that fails
        // to close is logged and the rest are still closed.
        recoveryDaemon.close();
        for (InternalNativeDbLocksService locksService : lockServices) {
            try {
                locksService.close();
            } catch (Exception e) {
                log.error("Failed to close lock service with id: {}.", locksService.getLockServiceId(), e);
            }
        }
        lockServices.clear();
    }

    @Nullable
    private NativeDbLocksService getServiceForOwner(@Nonnull Long ownerId) {
        if (lockServices.isEmpty()) {
            log.warn("LockServices is empty, cannot get lock service for owner: {}", ownerId);
            return null;
        }
        // Example: ownerId 7 with 3 services gives 7 % 3 = 1, the second service.
        return lockServices.get((int) (ownerId % lockServices.size()));
    }

    private void initRecoveryDaemon(List<InternalNativeDbLocksService> lockServices) {
        recoveryDaemon = createDaemon(lockServices);
        recoveryDaemon.start();
    }

    @VisibleForTesting
    NativeDbLocksConnRecoveryDaemon createDaemon(List<InternalNativeDbLocksService> lockServices) {
        return new NativeDbLocksConnRecoveryDaemon(lockServices);
    }
}
