/*
 * Applies HeavyQueryCacheAdvice to methods annotated with HeavyQueryCache, on any class.
 */
package org.jalrenor.storage.hqc;

import org.jalrenor.storage.hqc.model.HeavyQueryCache;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;

public class HeavyQueryCacheAdvisor extends DefaultPointcutAdvisor {

    /**
     * Sets only the pointcut, so the advice must be set afterwards.
     */
    public HeavyQueryCacheAdvisor() {
        setPointcut(new AnnotationMatchingPointcut(null, HeavyQueryCache.class));
    }

    public HeavyQueryCacheAdvisor(HeavyQueryCacheAdvice heavyQueryCacheAdvice) {
        super(new AnnotationMatchingPointcut(null, HeavyQueryCache.class), heavyQueryCacheAdvice);
    }
}
