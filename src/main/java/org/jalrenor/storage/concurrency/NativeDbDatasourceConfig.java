/*
 * Immutable, builder-made settings for the native lock services; poolSize sets how many services
 * the provider creates.
 */
package org.jalrenor.storage.concurrency;

import lombok.Builder;

import org.jalrenor.storage.DbProperties;

@Builder
public record NativeDbDatasourceConfig(
        DbProperties dbProps,
        long dbLockInitialSleepTimeMs,
        long dbLockMaxSleepTimeMs,
        int poolSize) {
}
