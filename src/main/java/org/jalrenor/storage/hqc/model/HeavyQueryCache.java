package org.jalrenor.storage.hqc.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Inherited is set, but Java only applies inheritance of annotations to classes, so on a method it
 * has no effect.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface HeavyQueryCache {

    /**
     * Required, having no default, so every use of the annotation must name a type.
     */
    String hqcType();

    /**
     * Defaults here are reused by HeavyQueryCacheConfig.getDefault, so changing one changes the
     * default config too.
     */
    int DEFAULT_MIN_CALLABLE_DURATION_MS = 1000;
    /**
     * In kilobytes, so the default allows results up to 1024 KB, which is 1 MB, in the DB.
     */
    int DEFAULT_MAX_BLOB_SIZE_KB = 1024;
    /**
     * With the default factor of 100, a cache time of 2 gives a multiplied value of 200 before any
     * bounds apply.
     */
    int DEFAULT_EXPIRY_FACTOR = 100;
    /**
     * Also used as the default thread lock period, in seconds.
     */
    int DEFAULT_REQUEST_TIMEOUT_SEC = 120;

    /**
     * Optional. The minimal duration from when the HQC interceptor called process() to when the callable returned a
     * result that will be considered as an heavy one, for caching in the DB. Note that each heavy-query-cache consumer
     * can override this value.
     *
     * @return value in milliseconds.
     */
    int minCallableDurationMillis() default DEFAULT_MIN_CALLABLE_DURATION_MS;

    /**
     * Optional. The largest 'allowed' size in kilobytes for caching in the DB. Results that are larger than the
     * configured maximum will not be cached in the DB, but will be cached in the memory cache. Note that each
     * heavy-query-cache consumer can override this value.
     *
     * @return the largest result's size in kilo-bytes
     */
    int maxBlobSizeKb() default DEFAULT_MAX_BLOB_SIZE_KB;

    /**
     * Optional. The factor to be used for computing the expiry time. A 'cacheTime' is set when a callable is executed
     * to produce a heavy result, and the expiry time is computed such that it's much larger than the 'cacheTime',
     * by the expiry factor. Note that each heavy-query-cache consumer can override this value.
     *
     * @return an integer that will be multiplied by 'cacheTime' in order to set the correct 'cacheExpiry' field.
     */
    int expiryFactor() default DEFAULT_EXPIRY_FACTOR;

    /**
     * Optional. The time in milliseconds to be used as the expiry time to be added to cache time in case
     * it is less than the 'lower-bound' time. The default value is '-1', which means there is no predefined
     * lower bound. Note that each heavy-query-cache consumer can override this value.
     *
     * @return a positive value representing a time in milliseconds.
     */
    int expiryLowerBound() default -1;

    /**
     * Optional. The time in milliseconds to be used as the expiry time to be added to cache time in case
     * it is greater than the configured 'upper-bound' time. The default value is '-1', which means there is no
     * predefined upper bound.
     * Note that each heavy-query-cache consumer can override this value.
     *
     * @return a positive value representing a time in milliseconds.
     */
    int expiryUpperBound() default -1;

    /**
     * Optional. The locking duration by another thread/instance. A period that must be awaited before a locked entity
     * (in this case - a heavy-query instance) can be re-used. It's a short grace period, just in case the original
     * thread/node is still querying the DB. If it still does not appear in the DB, the second thread/node will take
     * the necessary steps to query resource(s) by itself.
     * Note that each heavy-query-cache consumer can override this value.
     *
     * @return the ttl period measured in seconds
     */
    int threadLockPeriod() default DEFAULT_REQUEST_TIMEOUT_SEC;
}
