package org.jalrenor.storage.hqc.service;

import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import lombok.NonNull;

import org.jalrenor.storage.hqc.model.HeavyQueryCacheConfig;

public interface HeavyQueryCacheService {

    /**
     * Upper bound on a cache entry name length.
     */
    int NAME_MAX_LENGTH = 255;

    /**
     * Returns the cached or freshly computed value for hqcType and name, or null when the callable
     * fails while caching is disabled, or when the thread is interrupted.
     */
    @Nullable
    default <T> T get(
            @NonNull Callable<T> callable,
            @NonNull Class<T> clazz,
            @NonNull String name,
            @NonNull String hqcType,
            @NonNull HeavyQueryCacheConfig hqcConfig
    ) {
        return get(callable, clazz, name, hqcType, hqcConfig, false);
    }

    /**
     * Like {@link #get(Callable, Class, String, String, HeavyQueryCacheConfig)}; with forceRecalculation the
     * cached entry is not read and the callable runs again.
     */
    @Nullable <T> T get(
            @NonNull Callable<T> callable,
            @NonNull Class<T> clazz,
            @NonNull String name,
            @NonNull String hqcType,
            @NonNull HeavyQueryCacheConfig hqcConfig,
            boolean forceRecalculation
    );

    /**
     * Runs cleanup for all the expired entries.
     *
     * @return The number of deleted entries.
     */
    int runCleanup();

    /**
     * Evict an entry from the heavy query cache.
     *
     * @param hqcType    The type of the entity
     * @param identifier Either name or identifiers to construct the name
     */
    void evict(@NonNull String hqcType, Object ... identifier);
}
