/*
 * Checks that HeavyQueryCacheAdvisor uses an annotation-based method matcher for its pointcut,
 * both when built with no arguments and when given an advice, and that getAdvice returns the given
 * advice. The advice is a Mockito mock, opened before and closed after each test.
 */
package org.jalrenor.storage.hqc;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;
import org.springframework.aop.support.annotation.AnnotationMethodMatcher;

class HeavyQueryCacheAdvisorTest {

    @Mock
    private HeavyQueryCacheAdvice heavyQueryCacheAdvice;

    private AutoCloseable mocks;

    @BeforeEach
    public void setup() {
        mocks = MockitoAnnotations.openMocks(this);
    }

    @Test
    public void testDefault() {
        HeavyQueryCacheAdvisor heavyQueryCacheAdvisor = new HeavyQueryCacheAdvisor();
        Assertions.assertTrue(heavyQueryCacheAdvisor.getPointcut().getMethodMatcher() instanceof AnnotationMethodMatcher);
    }

    @Test
    public void testArgConstructor() {
        // getAdvice must return this very mock; assertEquals on a Mockito mock compares by
        // identity, since mocks keep Object's equals.
        HeavyQueryCacheAdvisor heavyQueryCacheAdvisor = new HeavyQueryCacheAdvisor(heavyQueryCacheAdvice);
        Assertions.assertEquals(heavyQueryCacheAdvice, heavyQueryCacheAdvisor.getAdvice());
        Assertions.assertTrue(heavyQueryCacheAdvisor.getPointcut().getMethodMatcher() instanceof AnnotationMethodMatcher);
    }

    @AfterEach
    public void teardown() throws Exception {
        mocks.close();
    }
}
