package org.jalrenor.storage.hqc.model;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * The HeavyQueryCacheConfig class consists of configurable properties that the user can set.
 *
 */
@Builder(toBuilder = true)
@Getter
@EqualsAndHashCode
@ToString
public final class HeavyQueryCacheConfig {
    /**
     * Optional. The minimal duration from when the HQC interceptor called process() to when the callable returned a
     * result that will be considered as an heavy one, for caching in the DB.
     *
     * @return value in milliseconds.
     */
    private final int minCallableDurationMillis;
    /**
     * Optional. The largest 'allowed' size in kilobytes for caching in the DB. Results that are larger than the
     * configured maximum will not be cached in the DB, but will be cached in the memory cache.
     *
     * @return the largest result's size in kilo-bytes
     */
    private final int maxBlobSizeKb;

    /**
     * Optional. The factor to be used for computing the expiry time. A 'cacheTime' is set when a callable is executed
     * to produce a heavy result, and the expiry time is computed such that it's much larger than the 'cacheTime',
     * by the expiry factor.
     *
     * @return an integer that will be multiplied by 'cacheTime' in order to set the correct 'cacheExpiry' field.
     */
    private final int expiryFactor;

    /**
     * Optional. The time in milliseconds to be used as the expiry time to be added to cache time in case
     * it is less than the 'lower-bound' time. Defaults to Integer.MIN_VALUE when not set.
     *
     * @return a positive value representing a time in milliseconds.
     */
    @Builder.Default
    private final int expiryLowerBound = Integer.MIN_VALUE;

    /**
     * Optional. The time in milliseconds to be used as the expiry time to be added to cache time in case
     * it is greater than the configured 'upper-bound' time. Defaults to Integer.MAX_VALUE when not set.
     *
     * @return a positive value representing a time in milliseconds.
     */
    @Builder.Default
    private final int expiryUpperBound = Integer.MAX_VALUE;

    /**
     * Optional. The locking duration by another thread/instance. A period that must be awaited before a locked entity
     * (in this case - a heavy-query instance) can be re-used. It's a short grace period, just in case the original
     * thread/node is still querying the DB. If it still does not appear in the DB, the second thread/node will take
     * the necessary steps to query resource(s) by itself.
     *
     * @return the ttl period measured in seconds
     */
    private final int threadLockPeriod;

    /**
     * @return new instance of the config with default values
     */
    public static HeavyQueryCacheConfig getDefault() {
        // Expiry bounds are left to their builder defaults of MIN_VALUE and MAX_VALUE rather than
        // the annotation's -1, so in effect no bound applies.
        return HeavyQueryCacheConfig.builder().
                minCallableDurationMillis(HeavyQueryCache.DEFAULT_MIN_CALLABLE_DURATION_MS).
                expiryFactor(HeavyQueryCache.DEFAULT_EXPIRY_FACTOR).
                maxBlobSizeKb(HeavyQueryCache.DEFAULT_MAX_BLOB_SIZE_KB).
                threadLockPeriod(HeavyQueryCache.DEFAULT_REQUEST_TIMEOUT_SEC).
                build();
    }
}
