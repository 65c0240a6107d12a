package org.jalrenor.storage.hqc.service;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.concurrency.ConflictGuard;
import org.jalrenor.common.concurrency.ConflictsGuard;
import org.jalrenor.storage.hqc.dao.HeavyQueryCacheDaoMock;
import org.jalrenor.storage.hqc.exception.HeavyQueryCacheException;
import org.jalrenor.storage.hqc.model.HeavyQueryCacheConfig;
import org.jalrenor.storage.hqc.model.HeavyQueryCacheEntry;
import org.jalrenor.storage.id.DbNextIdGetter;
import org.jalrenor.storage.id.DbNextIdGetterProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;
import org.mockito.Spy;

/**
 * Some tests might use time, every test contains a number of spots that could produce issues, e.g:
 *   - Interacting with the dao or caculating time significantly before or after the get has completed, so using
 *   time-checks in between the start and finish of get() may break the test logic.
 *   - Callback response time vs debug mode, it is recommended to disable the minimal request time setting while
 *   debugging.
 */
class HeavyQueryCacheServiceImplTest {
    /**
     * Long enough to pass the 100 ms minimum callable duration set by several tests; too short
     * delays skip caching.
     */
    private static final long DELAY_FOR_CACHE = 110;
    /**
     * Kept under the minimum duration so the result is never stored.
     */
    private static final long DELAY_FOR_NO_CACHE = 30;
    private static final String TOTAL_ARTIFACT_COUNT = "hqc_total_artifact_count";
    private static final String XRAY_INDEXES = "hqc_xray_indexes";
    private static final String CACHE_KEY = "hqc_total_artifact_count_repo";

    @Mock
    private DbNextIdGetterProvider dbNextIdGetterProvider;

    @Mock
    private DbNextIdGetter dbNextIdGetter;

    /**
     * Lock mocks default to granting the lock at once, so get() never waits unless a test
     * overrides tryToLock.
     */
    @Mock
    private HeavyQueryCacheConflictsGuardProvider conflictsGuardProvider;
    @Mock
    private ConflictsGuard conflictsGuard;

    @Mock
    private ConflictGuard conflictGuard;

    /**
     * A spy on the in-memory DAO, so real storage behaviour runs while calls can still be counted.
     */
    @Spy
    private HeavyQueryCacheDaoMock hqcDaoSpy;

    private HeavyQueryCacheServiceImpl hqcService;

    private AutoCloseable autoCloseable;

    @BeforeEach
    public void beforeEach() throws InterruptedException {
        autoCloseable = MockitoAnnotations.openMocks(this);
        when(conflictsGuardProvider.get()).thenReturn(conflictsGuard);
        when(conflictsGuard.getLock(anyString())).thenReturn(conflictGuard);
        when(conflictGuard.tryToLock(anyLong(), any(TimeUnit.class))).thenReturn(true);
        when(dbNextIdGetterProvider.get()).thenReturn(dbNextIdGetter);
        hqcService = new HeavyQueryCacheServiceImpl(
                hqcDaoSpy,
                conflictsGuardProvider,
                dbNextIdGetterProvider);
        // Enable the feature
        hqcService.setHqcEnabled(true);
        // Increase the limit so it will search in all the table
        hqcDaoSpy.setDbOperationsBulkSize(500);
        // Drops the setup call to setDbOperationsBulkSize so later verify counts only see calls
        // made by the test.
        clearInvocations(hqcDaoSpy);
    }

    @AfterEach
    public void afterEach() throws Exception {
        autoCloseable.close();
    }

    @ParameterizedTest
    @MethodSource("getDataProvider")
    <T> void getTest(Callable<T> callable, Class<T> clazz, String hqcType, boolean useCache, T expected) {
        HeavyQueryCacheConfig hqcDefaultConfig = HeavyQueryCacheConfig.getDefault().toBuilder()
                .minCallableDurationMillis(100)
                .build();

        String cacheKey = hqcType + "_repo";
        if (useCache) {
            // Assert no cached data
            assertNull(hqcDaoSpy.getCachedResponse(cacheKey, 1));
            // Using get() - but expected will be saved also to DB
            hqcService.get(callable, clazz, "repo", hqcType, hqcDefaultConfig);
            // Assert data is saved to DB
            assertNotNull(hqcDaoSpy.getCachedResponse(cacheKey, 1));
            // Resets counts so the verify below counts only the lookup made by the second get().
            clearInvocations(hqcDaoSpy);
            // Using get() - but now we assert that the data is from the cache
            T actual = hqcService.get(callable, clazz, "repo", hqcType, hqcDefaultConfig);
            // Assert that getCachedResponse() was called once
            verify(hqcDaoSpy, times(1)).getCachedResponse(eq(cacheKey), anyLong());
            // Assert response is the same as expected
            assertEquals(expected, actual);
        } else {
            // Using get() - but expected will be saved also to DB
            hqcService.get(callable, clazz, "repo", hqcType, hqcDefaultConfig);
            // Assert data is saved to DB
            assertNotNull(hqcDaoSpy.getCachedResponse(cacheKey, 1));
        }
        // Assert data in DB is the same as expected
        var data = hqcDaoSpy.getCachedResponse(cacheKey, 1).getData();
        // The stored bytes must be JSON that reads back into the same value the callable returned.
        assertEquals(expected, JsonUtils.getInstance().readValue(data, clazz));
    }

    @Test
    void getFeatureDisabledTest() {
        hqcService.setHqcEnabled(false);
        Object expected = new Object();
        // With the feature off the callable's own object comes back unchanged, not a deserialized
        // copy.
        var actual = hqcService.get(() -> expected, Object.class, "repo", TOTAL_ARTIFACT_COUNT, HeavyQueryCacheConfig.builder().build());
        assertSame(expected, actual);
    }

    @Test
    void getFeatureDisabledExceptionTest() {
        hqcService.setHqcEnabled(false);
        Callable<Object> c = () -> {
            throw new Exception("cool");
        };
        var actual = hqcService.get(c, Object.class, "repo", TOTAL_ARTIFACT_COUNT, HeavyQueryCacheConfig.builder().build());
        // When disabled, an exception from the callable is swallowed and null is returned.
        assertNull(actual);
    }

    @Test
    void getTestNoCacheDueToTime() {
        var hqcConfig = HeavyQueryCacheConfig.getDefault();

        // Assert no cached data
        assertNull(hqcDaoSpy.getCachedResponse(CACHE_KEY, 1));
        // 30 ms is below the default minimum duration, so the result is returned but not stored.
        var info = getInfo(1, DELAY_FOR_NO_CACHE);
        // Using get()
        hqcService.get(info, Integer.class, "repo", TOTAL_ARTIFACT_COUNT, hqcConfig);
        // Assert DB is empty - due to short request time
        assertNull(hqcDaoSpy.getCachedResponse(CACHE_KEY, 1));
        // Assert getCachedResponse() was called 4 times in total, including the two calls made by the test
        verify(hqcDaoSpy, times(4)).getCachedResponse(eq(CACHE_KEY), anyLong());
    }

    @Test
    void getTestNoCacheDueToSize() {
        var hqcConfig = HeavyQueryCacheConfig.getDefault();

        // Assert no cached data
        assertNull(hqcDaoSpy.getCachedResponse(CACHE_KEY, 1));
        // One byte over 1 MiB, which exceeds the size limit even though the duration qualifies.
        var info = getInfo(new byte[1024 * 1024 + 1], DELAY_FOR_CACHE);
        // Using get()
        hqcService.get(info, byte[].class, "repo", TOTAL_ARTIFACT_COUNT, hqcConfig);
        // Assert DB is empty - due to large response
        assertNull(hqcDaoSpy.getCachedResponse(CACHE_KEY, 1));
        // Assert getCachedResponse() was called 4 times in total, including the two calls made by the test
        verify(hqcDaoSpy, times(4)).getCachedResponse(eq(CACHE_KEY), anyLong());
    }

    @Test
    void getTestRequestTimeout() throws Exception {
        var hqcConfig = HeavyQueryCacheConfig.getDefault();

        // Mock (set lock status) that the callable is still running, making the request wait until timeout
        when(conflictGuard.tryToLock(anyLong(), any(TimeUnit.class))).thenReturn(false);

        HeavyQueryCacheException e = assertThrows(
                HeavyQueryCacheException.class,
                () -> hqcService.get(() -> new byte[1024], byte[].class, "repo", TOTAL_ARTIFACT_COUNT, hqcConfig));

        assertTrue(e.getMessage().contains("The query is in progress," +
                " but a timeout has occurred for the current request"));
    }

    @Test
    void getTestDeleteOldEntry() {
        // For the test, we will assign a low expire factor, so the entry expires soon, and the next execution
        // will be a cache miss and trigger the delete.
        var hqcConfig = HeavyQueryCacheConfig.getDefault().toBuilder()
                .minCallableDurationMillis(100)
                .expiryFactor(0)
                .build();
        // Assert no cached data
        assertNull(hqcDaoSpy.getCachedResponse(CACHE_KEY, 1));
        // Using get()
        hqcService.get(getInfo(new byte[1024], DELAY_FOR_CACHE), byte[].class, "repo", TOTAL_ARTIFACT_COUNT, hqcConfig);
        // Assert there is no valid cached data
        assertNull(hqcDaoSpy.getCachedResponse(CACHE_KEY, System.currentTimeMillis()));
        // Using get() - the previous entry should be found as a cache miss, and then removed
        hqcService.get(getInfo(new byte[1024], DELAY_FOR_CACHE), byte[].class, "repo", TOTAL_ARTIFACT_COUNT, hqcConfig);
        // Assert there is no valid cached data
        assertNull(hqcDaoSpy.getCachedResponse(CACHE_KEY, System.currentTimeMillis()));
        // Using get() - the previous entry should be removed and will be saved to DB
        hqcService.get(getInfo(new byte[1024], DELAY_FOR_CACHE), byte[].class, "repo", TOTAL_ARTIFACT_COUNT, hqcConfig);
        // Assert getCachedResponse() was called 9 times in total, including the three calls made by the test
        verify(hqcDaoSpy, times(9)).getCachedResponse(eq(CACHE_KEY), anyLong());
        // Assert the size of the cache is 1
        assertEquals(1, hqcDaoSpy.getHqcMap().size());
    }

    @Test
    void runCleanupTest() {
        // A batch of two forces cleanup to loop over several batches.
        hqcDaoSpy.setDbOperationsBulkSize(2);
        long now = System.currentTimeMillis();
        // Add some entries to the cache
        var entriesToAdd = List.of(
                HeavyQueryCacheEntry.builder().id(1L).cacheKey("1").expiryTime(now - 10_000).build(),
                HeavyQueryCacheEntry.builder().id(2L).cacheKey("2").expiryTime(now + 10_000).build(),
                HeavyQueryCacheEntry.builder().id(3L).cacheKey("3").expiryTime(now - 20_000).build(),
                HeavyQueryCacheEntry.builder().id(4L).cacheKey("4").expiryTime(now + 20_000).build(),
                HeavyQueryCacheEntry.builder().id(5L).cacheKey("5").expiryTime(now - 30_000).build(),
                HeavyQueryCacheEntry.builder().id(6L).cacheKey("6").expiryTime(now + 30_000).build(),
                HeavyQueryCacheEntry.builder().id(7L).cacheKey("7").expiryTime(now - 40_000).build(),
                HeavyQueryCacheEntry.builder().id(8L).cacheKey("8").expiryTime(now + 40_000).build(),
                HeavyQueryCacheEntry.builder().id(9L).cacheKey("9").expiryTime(now - 50_000).build(),
                HeavyQueryCacheEntry.builder().id(0L).cacheKey("0").expiryTime(now + 50_000).build());
        // Ids 1, 3, 5, 7 and 9 are expired and the rest expire in the future.
        entriesToAdd.forEach(e -> hqcDaoSpy.create(e));
        int count = hqcService.runCleanup();
        assertTrue(count > 0);
        // Validate we removed the expired entries:
        // Entries 1,3,5,7,9
        assertEquals(5, count);
        // Validate we maintain the remaining 5 entries:
        // Entries 2,4,6,8,0
        var hqcMap = hqcDaoSpy.getHqcMap();
        assertEquals(5, hqcMap.values().size());
        var entryIds = hqcMap.values().stream().map(HeavyQueryCacheEntry::getId).collect(Collectors.toSet());
        assertEquals(Set.of(2L, 4L, 6L, 8L, 0L),entryIds);
        verify(hqcDaoSpy, times(1)).setDbOperationsBulkSize(2);
        verify(hqcDaoSpy, times(10)).create(any(HeavyQueryCacheEntry.class));
        // Five expired entries in batches of two read as 2, 2, 1 and a final empty batch: four
        // reads and three deletes.
        verify(hqcDaoSpy, times(4)).getExpiredEntries(anyLong());
        verify(hqcDaoSpy, times(3)).delete(anyList());
        verify(hqcDaoSpy, times(1)).getHqcMap();
        // Also fails if cleanup touches the DAO in any other way.
        verifyNoMoreInteractions(hqcDaoSpy);
    }

    @ParameterizedTest
    @MethodSource("shouldCacheDataProvider")
    void shouldCacheTest(long callbackDuration, int blobLength, boolean expected) {
        var hqcConfig = HeavyQueryCacheConfig.getDefault().toBuilder()
                .minCallableDurationMillis(100)
                .build();
        // Assert should cache or not
        assertEquals(expected, hqcService.shouldCache(callbackDuration, blobLength, hqcConfig));
    }

    @ParameterizedTest
    @MethodSource("getExpiryTimeDataProvider")
    void getExpiryTimeTest(long cacheTime, long callableDuration, int expiryFactor, int expiryLowerBound, int expiryUpperBound, long expectedCachePeriod) {
            var hqcConfig = HeavyQueryCacheConfig.builder()
                    .expiryFactor(expiryFactor)
                    .expiryLowerBound(expiryLowerBound)
                    .expiryUpperBound(expiryUpperBound)
                    .build();
            // Assert expiry time
            long expiryTime = hqcService.getExpiryTime(cacheTime, callableDuration, hqcConfig);
            // The period is duration times factor clamped to the bounds: 100 * 10 = 1000, raised
            // to 1100 or capped at 900.
            assertEquals(cacheTime + expectedCachePeriod, expiryTime);
    }

    /**
     * @return list of 5 params:
     *  1. the callable that will return the response data
     *  2. the class of the return value
     *  3. the hqc type
     *  4. whether the second request should be served from the cache
     *  5. the expected return value to return to the client.
     */
    private static Stream<Arguments> getDataProvider() {
        // Each value is tried both as a single store and as a later cache hit, for two query
        // types.
        return Stream.of(
                Arguments.of(getInfo(1, DELAY_FOR_CACHE), Integer.class, XRAY_INDEXES, false, 1),
                Arguments.of(getInfo("bla", DELAY_FOR_CACHE), String.class, XRAY_INDEXES, false, "bla"),
                Arguments.of(getInfo(JsonUtils.getInstance().readTree("{\"repo\":\"something\",\n" +
                        " \"another\": \"else\"}"), DELAY_FOR_CACHE), JsonNode.class, XRAY_INDEXES, false,
                        JsonUtils.getInstance().readTree("{\"repo\":\"something\",\"another\":\"else\"}")),
                Arguments.of(getInfo(1, DELAY_FOR_CACHE), Integer.class, TOTAL_ARTIFACT_COUNT, false, 1),
                Arguments.of(getInfo("bla", DELAY_FOR_CACHE), String.class, TOTAL_ARTIFACT_COUNT, false, "bla"),
                Arguments.of(getInfo(JsonUtils.getInstance().readTree("{\"repo\":\"something\",\n" +
                        " \"another\": \"else\"}"), DELAY_FOR_CACHE), JsonNode.class, TOTAL_ARTIFACT_COUNT, false,
                        JsonUtils.getInstance().readTree("{\"repo\":\"something\",\"another\":\"else\"}")),
                Arguments.of(getInfo(1, DELAY_FOR_CACHE), Integer.class, XRAY_INDEXES, true, 1),
                Arguments.of(getInfo("bla", DELAY_FOR_CACHE), String.class, XRAY_INDEXES, true, "bla"),
                Arguments.of(getInfo(JsonUtils.getInstance().readTree("{\"repo\":\"something\",\n" +
                        " \"another\": \"else\"}"), DELAY_FOR_CACHE), JsonNode.class, XRAY_INDEXES, true,
                        JsonUtils.getInstance().readTree("{\"repo\":\"something\",\"another\":\"else\"}")),
                Arguments.of(getInfo(1, DELAY_FOR_CACHE), Integer.class, TOTAL_ARTIFACT_COUNT, true, 1),
                Arguments.of(getInfo("bla", DELAY_FOR_CACHE), String.class, TOTAL_ARTIFACT_COUNT, true, "bla"),
                Arguments.of(getInfo(JsonUtils.getInstance().readTree("{\"repo\":\"something\",\n" +
                        " \"another\": \"else\"}"), DELAY_FOR_CACHE), JsonNode.class, TOTAL_ARTIFACT_COUNT, true,
                        JsonUtils.getInstance().readTree("{\"repo\":\"something\",\"another\":\"else\"}"))
        );
    }

    private static <T> Callable<T> getInfo(T data, long delay) {
        return () -> {
            // Always-true condition with a poll delay, used only to make the callable take at
            // least the given time.
            await()
                    .pollDelay(delay, TimeUnit.MILLISECONDS)
                    .untilTrue(new AtomicBoolean(true));
            return data;
        };
    }

    /**
     * @return list of 3 params:
     *  1. the callable delay for getting data
     *  2. the size of the returned value
     *  3. if should cache based on previous values and internal definitions
     */
    private static Stream<Arguments> shouldCacheDataProvider() {
        return Stream.of(
                // Time limit in range, size limit in range - should cache
                Arguments.of(500, 1024, true),
                // Time limit in range, size limit out of range - should NOT cache
                Arguments.of(500, 1024 * 1024, false),
                // Time limit in range, size limit on the border - should cache
                Arguments.of(500, 1024 * 1024 - 1, true),
                // Time limit out of range, size limit in range - should NOT cache
                Arguments.of(50, 1024, false)
        );
    }

    /**
     * @return list of 6 params:
     *  1. cacheTime - The current time
     *  2. callableDuration - Callable's execution period
     *  3. expiryFactor - The factor set in the HQC config
     *  4. expiryLowerBound - The lower bound set in the HQC config
     *  5. expiryUpperBound - The upper bound set in the HQC config
     *  6. expiryTime - The returned time for the entry to be safe for cache.
     */
    private static Stream<Arguments> getExpiryTimeDataProvider() {
        // All rows share one base time, so only the computed period matters in the check.
        long now = System.currentTimeMillis();
        return Stream.of(
                // Calculate expiry time - based on callable duration value and expiry factor
                Arguments.of(now, 100, 10, 1, 10_000, 1_000),
                // Calculate expiry time - based on callable duration value and LOWER BOUND expiry factor
                Arguments.of(now, 100, 10, 1100, 10_000, 1_100),
                // Calculate expiry time - based on callable duration value and UPPER BOUND expiry factor
                Arguments.of(now, 100, 10, 1, 900, 900)
        );
    }
}
