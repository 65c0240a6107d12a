/*
 * Unit tests for HeavyQueryCacheAdvice use a mocked HeavyQueryCacheService and MethodInvocation,
 * rebuilt before each test. They cover how a cache name is built from the intercepted call's
 * arguments. They also cover how a @HeavyQueryCache annotation becomes a HeavyQueryCacheConfig,
 * with defaults and system-property overrides, and how invoke hands the service a callable that
 * runs the real method. The overrides are JVM-wide system properties, so beforeEach clears all
 * five of them, and one test's values cannot reach another. The Dummy interface supplies annotated
 * methods to read from, and some tests inspect private fields by reflection.
 */
package org.jalrenor.storage.hqc;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.RandomStringUtils;
import org.jalrenor.storage.hqc.model.HeavyQueryCache;
import org.jalrenor.storage.hqc.model.HeavyQueryCacheConfig;
import org.jalrenor.storage.hqc.service.HeavyQueryCacheService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

class HeavyQueryCacheAdviceTest {

    /**
     * Property names for the type hqc_feature_a; the overridden-values test shows that a set
     * property replaces the annotation's own value.
     */
    private static final String MIN_CALLABLE_DURATION_MILLIS_PROPERTY =
            "artifactory.hqc.feature.a.min.callable.duration.millis";
    private static final String EXPIRY_FACTOR_PROPERTY =
            "artifactory.hqc.feature.a.expiry.factor";
    private static final String EXPIRY_UPPER_BOUND_PROPERTY =
            "artifactory.hqc.feature.a.expiry.upper.bound";
    private static final String EXPIRY_LOWER_BOUND_PROPERTY =
            "artifactory.hqc.feature.a.expiry.lower.bound";
    private static final String THREAD_LOCK_PERIOD =
            "artifactory.hqc.feature.a.thread.lock.period";

    /**
     * Used as hqcType on both Dummy methods; its length of 13 drives the length arithmetic in the
     * getName tests.
     */
    private static final String HQC_FEATURE_1 = "hqc_feature_a";

    private HeavyQueryCacheAdvice heavyQueryCacheAdvice;
    @Mock
    private HeavyQueryCacheService hqcService;
    @Mock
    private MethodInvocation methodInvocation;
    /**
     * Handle returned by openMocks, closed after each test to release the mocks.
     */
    private AutoCloseable autoCloseable;

    // For Arguments on testConstructorWithOverrideConf
    public static Stream<Arguments> overrideDefault() {
        // Each row is the override flag followed by the expected min duration, max blob size,
        // expiry factor and thread lock period; the false row matches the annotation defaults
        // checked in testParamsToConfigDefaultValues.
        return Stream.of(
                Arguments.of(true, 999, 90, 17, 900),
                Arguments.of(false, 1000, 1024, 100, 120)
        );
    }

    @BeforeEach
    public void beforeEach() {
        autoCloseable = MockitoAnnotations.openMocks(this);
        // Built after openMocks, so the advice receives the mock service rather than null.
        heavyQueryCacheAdvice = new HeavyQueryCacheAdvice(hqcService);
        Stream.of(MIN_CALLABLE_DURATION_MILLIS_PROPERTY, EXPIRY_FACTOR_PROPERTY, EXPIRY_UPPER_BOUND_PROPERTY, EXPIRY_LOWER_BOUND_PROPERTY, THREAD_LOCK_PERIOD)
                .forEach(System::clearProperty);
    }

    @AfterEach
    public void afterEach() throws Exception {
        autoCloseable.close();
    }

    @Test
    void testGetName() {
        // 254 - 13 - 2 = 239 characters; with the "_5" suffix the name is 241 characters, 254
        // together with the 13-character type, still short enough for the arguments to be joined
        // with underscores.
        int size = 254 - HQC_FEATURE_1.length() - 2;
        String randomLongString = RandomStringUtils.randomAlphanumeric(size);
        Mockito.when(methodInvocation.getArguments()).thenReturn(new Object[]{randomLongString, 5});

        String name = heavyQueryCacheAdvice.getName(methodInvocation, HQC_FEATURE_1);
        String expectedName = randomLongString + "_" + 5;
        Assertions.assertEquals(expectedName, name);
    }

    @Test
    void testGetNameTooLong() {
        // One character more than the previous test: a 240-character string gives a 242-character
        // name, 255 with the type, and getName falls back to the hash code of the argument array.
        int size = 255 - HQC_FEATURE_1.length() - 2;
        String randomLongString = RandomStringUtils.randomAlphanumeric(size);
        Mockito.when(methodInvocation.getArguments()).thenReturn(new Object[]{randomLongString, 5});

        String name = heavyQueryCacheAdvice.getName(methodInvocation, HQC_FEATURE_1);
        String expectedName = String.valueOf(Arrays.hashCode(new Object[]{randomLongString, 5}));
        Assertions.assertEquals(expectedName, name);
    }

    @Test
    void testParamsToConfigDefaultValues() throws Throwable {
        // m1 sets only hqcType, so every other value comes from the defaults.
        HeavyQueryCache hqc = Dummy.class.getDeclaredMethod("m1").getAnnotation(HeavyQueryCache.class);
        HeavyQueryCacheConfig heavyQueryCacheConfig = heavyQueryCacheAdvice.paramsToConfig(hqc);

        Assertions.assertEquals(1000, heavyQueryCacheConfig.getMinCallableDurationMillis());
        Assertions.assertEquals(1024, heavyQueryCacheConfig.getMaxBlobSizeKb());
        Assertions.assertEquals(100, heavyQueryCacheConfig.getExpiryFactor());
        Assertions.assertEquals(120, heavyQueryCacheConfig.getThreadLockPeriod());

        // These are not set default values, however they are used to indicate no limits.
        Assertions.assertEquals(Integer.MAX_VALUE, heavyQueryCacheConfig.getExpiryUpperBound());
        Assertions.assertEquals(Integer.MIN_VALUE, heavyQueryCacheConfig.getExpiryLowerBound());
    }

    @Test
    void testParamsToConfigValues() throws Throwable {
        // m2 sets every attribute and no property is set, so each annotation value passes through
        // unchanged.
        HeavyQueryCache hqc = Dummy.class.getDeclaredMethod("m2").getAnnotation(HeavyQueryCache.class);
        HeavyQueryCacheConfig heavyQueryCacheConfig = heavyQueryCacheAdvice.paramsToConfig(hqc);

        Assertions.assertEquals(0, heavyQueryCacheConfig.getMinCallableDurationMillis());
        Assertions.assertEquals(2048, heavyQueryCacheConfig.getMaxBlobSizeKb());
        Assertions.assertEquals(123, heavyQueryCacheConfig.getExpiryFactor());
        Assertions.assertEquals(10000, heavyQueryCacheConfig.getExpiryUpperBound());
        Assertions.assertEquals(0, heavyQueryCacheConfig.getExpiryLowerBound());
        Assertions.assertEquals(3600, heavyQueryCacheConfig.getThreadLockPeriod());
    }

    @Test
    void testParamsToConfigOverriddenValues() throws Throwable {
        // Override default values
        System.setProperty(MIN_CALLABLE_DURATION_MILLIS_PROPERTY, "7");
        System.setProperty(EXPIRY_FACTOR_PROPERTY, "456");
        System.setProperty(EXPIRY_UPPER_BOUND_PROPERTY, "999");
        System.setProperty(EXPIRY_LOWER_BOUND_PROPERTY, "99");
        System.setProperty(THREAD_LOCK_PERIOD, "99");

        // Verify method m2 params
        HeavyQueryCache hqc = Dummy.class.getDeclaredMethod("m2").getAnnotation(HeavyQueryCache.class);
        // The properties win over the annotation: every value set above replaces m2's own, and
        // only maxBlobSizeKb, which has no property here, keeps 2048.
        HeavyQueryCacheConfig heavyQueryCacheConfig = heavyQueryCacheAdvice.paramsToConfig(hqc);

        Assertions.assertEquals(7, heavyQueryCacheConfig.getMinCallableDurationMillis());
        Assertions.assertEquals(2048, heavyQueryCacheConfig.getMaxBlobSizeKb());
        Assertions.assertEquals(456, heavyQueryCacheConfig.getExpiryFactor());
        Assertions.assertEquals(999, heavyQueryCacheConfig.getExpiryUpperBound());
        Assertions.assertEquals(99, heavyQueryCacheConfig.getExpiryLowerBound());
        Assertions.assertEquals(99, heavyQueryCacheConfig.getThreadLockPeriod());
    }

    @Test
    void testInvoke() throws Throwable {
        Object o = new Object();
        // invoke builds the key from these arguments, and the int.class later expected by the
        // service matches m2's return type.
        Mockito.when(methodInvocation.getArguments()).thenReturn(new Object[]{"cool", 42, o});
        Mockito.when(methodInvocation.getMethod()).thenReturn(Dummy.class.getDeclaredMethod("m2"));
        Mockito.when(methodInvocation.proceed()).thenReturn(1);

        heavyQueryCacheAdvice.invoke(methodInvocation);

        // The same values as m2's annotation; the verify below relies on HeavyQueryCacheConfig
        // equality with the config that invoke built.
        HeavyQueryCacheConfig hqcConfig = HeavyQueryCacheConfig.builder()
                .minCallableDurationMillis(0)
                .maxBlobSizeKb(2048)
                .expiryFactor(123)
                .expiryUpperBound(10000)
                .expiryLowerBound(0)
                .threadLockPeriod(3600)
                .build();

        // CallableInteger gives forClass a Class to work with while the captor is still typed as
        // Callable<Integer>.
        ArgumentCaptor<Callable<Integer>> callable = ArgumentCaptor.forClass(CallableInteger.class);
        // The key is the arguments joined by underscores, with the last one rendered through its
        // toString, and the service must be asked exactly once.
        Mockito.verify(hqcService, Mockito.times(1)).get(callable.capture(), ArgumentMatchers.eq(int.class),
                ArgumentMatchers.eq("cool_42_" + o), ArgumentMatchers.eq("hqc_feature_a"),
                ArgumentMatchers.eq(hqcConfig));

        // The mock service never runs the callable, so calling it here is what triggers proceed;
        // it returns the stubbed 1, and the next check confirms that proceed ran once, only
        // through this call.
        Assertions.assertEquals(1, callable.getValue().call());
        Mockito.verify(methodInvocation, Mockito.times(1)).proceed();
    }

    @ParameterizedTest
    @MethodSource("overrideDefault")
    public void testConstructorWithOverrideConf(boolean override, int minCallableDurationMillis,
                                                int maxBlobSizeKb, int expiryFactor, int threadLockPeriod) throws NoSuchFieldException, IllegalAccessException {
        // The override row passes a config built from the defaults with four values changed; the
        // other row uses the single-argument constructor, whose fields must equal the annotation
        // defaults.
        if (override) {
            HeavyQueryCacheConfig heavyQueryCacheConfig = HeavyQueryCacheConfig.getDefault().toBuilder()
                    .minCallableDurationMillis(999)
                    .maxBlobSizeKb(90)
                    .expiryFactor(17)
                    .threadLockPeriod(900)
                    .build();
            heavyQueryCacheAdvice = new HeavyQueryCacheAdvice(hqcService, heavyQueryCacheConfig);
        } else {
            heavyQueryCacheAdvice = new HeavyQueryCacheAdvice(hqcService);
        }

        // The default fields are private, so they are read by reflection; renaming any of them
        // breaks this test.
        Field defaultCallableDuration = HeavyQueryCacheAdvice.class.getDeclaredField("defaultCallableDuration");
        defaultCallableDuration.setAccessible(true);
        Assertions.assertEquals(minCallableDurationMillis, defaultCallableDuration.getInt(heavyQueryCacheAdvice));

        Field defaultMaxBlobSize = HeavyQueryCacheAdvice.class.getDeclaredField("defaultMaxBlobSize");
        defaultMaxBlobSize.setAccessible(true);
        Assertions.assertEquals(maxBlobSizeKb, defaultMaxBlobSize.getInt(heavyQueryCacheAdvice));

        Field defaultExpiryFactor = HeavyQueryCacheAdvice.class.getDeclaredField("defaultExpiryFactor");
        defaultExpiryFactor.setAccessible(true);
        Assertions.assertEquals(expiryFactor, defaultExpiryFactor.getInt(heavyQueryCacheAdvice));

        Field defaultThreadLockPeriod = HeavyQueryCacheAdvice.class.getDeclaredField("defaultThreadLockPeriod");
        defaultThreadLockPeriod.setAccessible(true);
        Assertions.assertEquals(threadLockPeriod, defaultThreadLockPeriod.getInt(heavyQueryCacheAdvice));
    }

    private interface Dummy {
        @HeavyQueryCache(hqcType = HQC_FEATURE_1)
        int m1();

        @HeavyQueryCache(
                hqcType = HQC_FEATURE_1,
                minCallableDurationMillis = 0,
                maxBlobSizeKb = 2048,
                expiryFactor = 123,
                expiryUpperBound = 10000,
                expiryLowerBound = 0,
                threadLockPeriod = 3600
        )
        int m2();
    }

    // For Mockito
    private abstract static class CallableInteger implements Callable<Integer> {

    }
}
