/*
 * Intercepts calls to methods carrying the HeavyQueryCache annotation and routes them through
 * HeavyQueryCacheService instead of running them directly. For each call it finds the annotation
 * on the target class's method, builds a name from the call's arguments, wraps the real invocation
 * in a Callable, and resolves the annotation's numeric settings into a HeavyQueryCacheConfig.
 * Settings can be overridden by system properties; the resolved values are kept in a per-instance
 * map, so each property is read from the system only once.
 */
package org.jalrenor.storage.hqc;

import com.google.common.annotations.VisibleForTesting;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.jalrenor.storage.hqc.model.HeavyQueryCache;
import org.jalrenor.storage.hqc.model.HeavyQueryCacheConfig;
import org.jalrenor.storage.hqc.service.HeavyQueryCacheService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;

public class HeavyQueryCacheAdvice implements MethodInterceptor {
    private static final Logger log = LoggerFactory.getLogger(HeavyQueryCacheAdvice.class);

    /**
     * Resolved integer per full property name, filled lazily by getProperty and never cleared, so
     * the first resolved value for a name is reused for the life of this advice.
     */
    private final Map<String, Integer> properties = new ConcurrentHashMap<>();
    private final HeavyQueryCacheService heavyQueryCacheService;
    /**
     * These defaults serve both as the fallback values and as the baseline that getValue compares
     * annotation values against; the second constructor replaces them.
     */
    private int defaultCallableDuration = HeavyQueryCache.DEFAULT_MIN_CALLABLE_DURATION_MS;
    private int defaultMaxBlobSize = HeavyQueryCache.DEFAULT_MAX_BLOB_SIZE_KB;
    private int defaultExpiryFactor = HeavyQueryCache.DEFAULT_EXPIRY_FACTOR;
    private int defaultThreadLockPeriod = HeavyQueryCache.DEFAULT_REQUEST_TIMEOUT_SEC;

    public HeavyQueryCacheAdvice(HeavyQueryCacheService heavyQueryCacheService) {
        this.heavyQueryCacheService = heavyQueryCacheService;
    }

    /**
     * Use this constructor to swap the built-in defaults for those of a given config before any
     * call is intercepted.
     */
    public HeavyQueryCacheAdvice(HeavyQueryCacheService heavyQueryCacheService, HeavyQueryCacheConfig defaultOverride) {
        this.heavyQueryCacheService = heavyQueryCacheService;
        overrideDefault(defaultOverride);
    }

    @Override
    public Object invoke(MethodInvocation methodInvocation) throws Throwable {
        log.debug("Inside HeavyQueryCacheAdvice, invoking: {}", methodInvocation.getMethod());
        // The pointcut matched the target class's method; a JDK proxy invokes the interface's.
        Object target = methodInvocation.getThis();
        HeavyQueryCache annotation = AopUtils.getMostSpecificMethod(methodInvocation.getMethod(),
                target != null ? target.getClass() : null).getAnnotation(HeavyQueryCache.class);
        // Only the arguments and the type feed the name, so calls with equal argument strings
        // produce the same name.
        String name = getName(methodInvocation, annotation.hqcType());
        log.debug("The calculated name is: '{}'", name);
        // The callable is handed over without being run, so the target method executes only if and
        // when the service calls it.
        return heavyQueryCacheService.get(getCallable(methodInvocation),
                methodInvocation.getMethod().getReturnType(),
                name,
                annotation.hqcType(),
                paramsToConfig(annotation));
    }

    @VisibleForTesting
    String getName(MethodInvocation methodInvocation, String hqcType) {
        return HeavyQueryCacheUtils.getName(hqcType, methodInvocation.getArguments());
    }

    @VisibleForTesting
    <T> Callable<T> getCallable(MethodInvocation methodInvocation) {
        // Callable.call can only throw Exception, but proceed throws Throwable, so any failure
        // from the target is wrapped in a RuntimeException; the cast to T is unchecked.
        return () -> {
            try {
                return (T) methodInvocation.proceed();
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        };
    }

    @VisibleForTesting
    HeavyQueryCacheConfig paramsToConfig(HeavyQueryCache annotation) {
        // Underscores in the type become dots, so type "a_b" yields the prefix ending ".a.b", and
        // each setting appends its own suffix.
        String property = "artifactory." + annotation.hqcType().replace('_', '.');
        String minCallableDurationMillisProperty = property + ".min.callable.duration.millis";
        String maxBlobSizeKbProperty = property + ".max.blob.size.kb";
        String factorProperty = property + ".expiry.factor";
        String upperBoundProperty = property + ".expiry.upper.bound";
        String lowerBoundProperty = property + ".expiry.lower.bound";
        String threadLockPeriodProperty = property + ".thread.lock.period";
        HeavyQueryCacheConfig.HeavyQueryCacheConfigBuilder builder = HeavyQueryCacheConfig.builder();
        builder.minCallableDurationMillis(getValue(minCallableDurationMillisProperty,
                annotation.minCallableDurationMillis(), defaultCallableDuration));
        builder.maxBlobSizeKb(getValue(maxBlobSizeKbProperty,
                annotation.maxBlobSizeKb(), defaultMaxBlobSize));
        builder.expiryFactor(getValue(factorProperty,
                annotation.expiryFactor(), defaultExpiryFactor));
        builder.threadLockPeriod(getValue(threadLockPeriodProperty,
                annotation.threadLockPeriod(), defaultThreadLockPeriod));

        // -1 marks an unset bound, so the builder is left without that bound rather than being
        // given an override.
        if (annotation.expiryUpperBound() != -1) {
            int expiryUpperBound = getProperty(upperBoundProperty, annotation.expiryUpperBound());
            builder.expiryUpperBound(expiryUpperBound);
        }
        if (annotation.expiryLowerBound() != -1) {
            int expiryLowerBound = getProperty(lowerBoundProperty, annotation.expiryLowerBound());
            builder.expiryLowerBound(expiryLowerBound);
        }

        HeavyQueryCacheConfig hqcConfig = builder.build();
        log.debug("Converted annotation {} to hqcConfig {}", annotation, hqcConfig);
        return hqcConfig;
    }

    /**
     * Example: with default 5, an annotation value of 5 gives 5 even if a system property is set;
     * an annotation value of 10 gives the property's value if present, otherwise 10.
     */
    private int getValue(String property, int annotationValue, int defaultValue) {
        int result = defaultValue;
        // the system property is only consulted when the annotation deviates from the default
        if (annotationValue != defaultValue) {
            result = getProperty(property, annotationValue);
        }
        return result;
    }

    private int getProperty(String property, int defaultValue) {
        // If the property holds a non-integer, parseInt throws and computeIfAbsent stores nothing,
        // so the next call tries again; a missing property caches the annotation value, so a
        // property set later is not seen.
        return properties.computeIfAbsent(property, k -> {
            if (System.getProperty(property) != null) {
                int value = Integer.parseInt(System.getProperty(property));
                log.trace("Found '{}={}', overriding value", property, value);
                return value;
            }
            return defaultValue;
        });
    }

    /**
     * Copies only four settings; the expiry bounds keep coming from the annotation alone.
     */
    private void overrideDefault(HeavyQueryCacheConfig defaultOverride) {
        defaultCallableDuration = defaultOverride.getMinCallableDurationMillis();
        defaultMaxBlobSize = defaultOverride.getMaxBlobSizeKb();
        defaultExpiryFactor = defaultOverride.getExpiryFactor();
        defaultThreadLockPeriod = defaultOverride.getThreadLockPeriod();
    }
}
