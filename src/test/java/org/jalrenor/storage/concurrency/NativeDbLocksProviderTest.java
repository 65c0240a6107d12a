/*
 * Tests that NativeDbLocksProvider spreads each call over a list of InternalNativeDbLocksService
 * instances. In most tests the static NativeDbLocksServiceFactory.create is mocked so that
 * initServices fills the list with the two field mocks in order; the forceUnlock tests instead put
 * a list of fresh mocks straight into the provider. Together the tests check how many services get
 * created, that forceUnlock stops at the first service that reports success, that the release
 * methods and close reach every service, and that lock snapshots from all services are merged.
 */
package org.jalrenor.storage.concurrency;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.storage.DbProperties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.MockitoAnnotations;
import org.mockito.Spy;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

class NativeDbLocksProviderTest {

    /**
     * A spy runs the provider's real methods, so initServices, forceUnlock and close all do their
     * actual work against the mocked services.
     */
    @Spy
    private NativeDbLocksProvider provider;

    @Mock
    private InternalNativeDbLocksService nativeDbLocksService1;

    @Mock
    private InternalNativeDbLocksService nativeDbLocksService2;
    private AutoCloseable closeable;
    /**
     * A static mock stays active on the current thread until it is closed, so tearDown must close
     * it or later tests would still see the stubbed factory.
     */
    private MockedStatic<NativeDbLocksServiceFactory> nativeDbLocksServiceFactory;

    @BeforeEach
    void setUp() {
        // This must run before anything uses the @Mock and @Spy fields, since it is what creates
        // them.
        closeable = MockitoAnnotations.openMocks(this);
        nativeDbLocksServiceFactory = mockStatic(NativeDbLocksServiceFactory.class);
    }

    @AfterEach
    void tearDown() throws Exception {
        closeable.close();
        nativeDbLocksServiceFactory.close();
    }

    @Test
    void testInitServices() {
        DbProperties dbProperties = mock(DbProperties.class);
        // The assertion below expects this config to make initServices build two services.
        NativeDbDatasourceConfig nativeDbDatasourceConfig = new NativeDbDatasourceConfig(dbProperties, 1L, 1L, 2);
        // With two values given to thenReturn, the first create call returns service1 and every
        // later call returns service2.
        nativeDbLocksServiceFactory.when(() -> NativeDbLocksServiceFactory.create(nativeDbDatasourceConfig))
                .thenReturn(nativeDbLocksService1, nativeDbLocksService2);
        provider.initServices(nativeDbDatasourceConfig);
        // The test reads the package-visible lockServices field directly instead of going through
        // a getter.
        assertEquals(2, provider.lockServices.size());
    }

    @Test
    void testForceUnlockLockNotFoundNoUnlock() {
        List<InternalNativeDbLocksService> lockServices = List.of(mock(InternalNativeDbLocksService.class),
                mock(InternalNativeDbLocksService.class));
        // Setting the field through reflection skips initServices and the static factory, so the
        // provider works only on these two mocks.
        ReflectionTestUtils.setField(provider, "lockServices", lockServices);
        for (NativeDbLocksService lockService : lockServices) {
            when(lockService.forceUnlock("category", "key")).thenReturn(false);
        }

        // When every service returns false, the provider returns false, and the loop below checks
        // that each service was still asked once.
        assertFalse(provider.forceUnlock("category", "key"));
        for (NativeDbLocksService lockService : lockServices) {
            verify(lockService).forceUnlock("category", "key");
        }
    }

    @Test
    void testForceUnlockLockFoundByFirstService() {
        List<InternalNativeDbLocksService> lockServices = List.of(mock(InternalNativeDbLocksService.class),
                mock(InternalNativeDbLocksService.class));
        ReflectionTestUtils.setField(provider, "lockServices", lockServices);
        when(lockServices.get(0).forceUnlock("category", "key")).thenReturn(true);

        assertTrue(provider.forceUnlock("category", "key"));
        verify(lockServices.get(0)).forceUnlock("category", "key");
        // Since the first service returned true, the provider must not call the second one at all.
        verifyNoInteractions(lockServices.get(1));
    }

    @Test
    void testForceUnlockLockFoundBySecondService() {
        List<InternalNativeDbLocksService> lockServices = List.of(mock(InternalNativeDbLocksService.class),
                mock(InternalNativeDbLocksService.class));
        ReflectionTestUtils.setField(provider, "lockServices", lockServices);
        when(lockServices.get(0).forceUnlock("category", "key")).thenReturn(false);
        // The first service fails and the second succeeds, so both are called and the overall
        // result is true.
        when(lockServices.get(1).forceUnlock("category", "key")).thenReturn(true);

        assertTrue(provider.forceUnlock("category", "key"));
        verify(lockServices.get(0)).forceUnlock("category", "key");
        verify(lockServices.get(1)).forceUnlock("category", "key");
    }

    @Test
    void testReleaseExpiredLocksByCategory() {
        DbProperties dbProperties = mock(DbProperties.class);
        NativeDbDatasourceConfig nativeDbDatasourceConfig = new NativeDbDatasourceConfig(dbProperties, 1L, 1L, 2);
        nativeDbLocksServiceFactory.when(() -> NativeDbLocksServiceFactory.create(nativeDbDatasourceConfig))
                .thenReturn(nativeDbLocksService1, nativeDbLocksService2);
        provider.initServices(nativeDbDatasourceConfig);

        // A release is sent to every service with the same category and limit, whatever any
        // earlier service did.
        provider.releaseExpiredLocksByCategory("category", 1);
        verify(nativeDbLocksService1).releaseExpiredLocksByCategory("category", 1);
        verify(nativeDbLocksService2).releaseExpiredLocksByCategory("category", 1);
    }

    @Test
    void testReleaseExpiredLocksExcludingCategories() {
        DbProperties dbProperties = mock(DbProperties.class);
        NativeDbDatasourceConfig nativeDbDatasourceConfig = new NativeDbDatasourceConfig(dbProperties, 1L, 1L, 2);
        nativeDbLocksServiceFactory.when(() -> NativeDbLocksServiceFactory.create(nativeDbDatasourceConfig))
                .thenReturn(nativeDbLocksService1, nativeDbLocksService2);
        provider.initServices(nativeDbDatasourceConfig);

        Set<String> excludedCategories = Set.of("category1", "category2");
        // The same set instance is passed through, so each service must receive arguments equal to
        // this set and this limit.
        provider.releaseExpiredLocksExcludingCategories(excludedCategories, 1L);
        verify(nativeDbLocksService1).releaseExpiredLocksExcludingCategories(excludedCategories, 1L);
        verify(nativeDbLocksService2).releaseExpiredLocksExcludingCategories(excludedCategories, 1L);
    }

    @Test
    void testClose() throws Exception {
        DbProperties dbProperties = mock(DbProperties.class);
        NativeDbDatasourceConfig nativeDbDatasourceConfig = new NativeDbDatasourceConfig(dbProperties, 1L, 1L, 2);
        nativeDbLocksServiceFactory.when(() -> NativeDbLocksServiceFactory.create(nativeDbDatasourceConfig))
                .thenReturn(nativeDbLocksService1, nativeDbLocksService2);
        provider.initServices(nativeDbDatasourceConfig);

        // Closing the provider closes each service and then clears the list, which the last
        // assertion checks.
        provider.close();
        verify(nativeDbLocksService1).close();
        verify(nativeDbLocksService2).close();
        assertTrue(provider.lockServices.isEmpty());
    }

    @Test
    void testGetAllLocksCopy() {
        NativeDbLockInfo lockInfo1 = mock(NativeDbLockInfo.class);
        when(lockInfo1.getLockId()).thenReturn(new LockId("category1", "key1"));
        NativeDbLockInfo lockInfo2 = mock(NativeDbLockInfo.class);
        when(lockInfo2.getLockId()).thenReturn(new LockId("category2", "key2"));
        // These stubs live on the mocks themselves, so they can be set before initServices places
        // the mocks in the provider.
        when(nativeDbLocksService1.getAllLocksCopy()).thenReturn(Set.of(lockInfo1, lockInfo2));

        NativeDbLockInfo lockInfo3 = mock(NativeDbLockInfo.class);
        when(lockInfo3.getLockId()).thenReturn(new LockId("category3", "key3"));
        NativeDbLockInfo lockInfo4 = mock(NativeDbLockInfo.class);
        when(lockInfo4.getLockId()).thenReturn(new LockId("category4", "key4"));
        when(nativeDbLocksService2.getAllLocksCopy()).thenReturn(Set.of(lockInfo3, lockInfo4));

        DbProperties dbProperties = mock(DbProperties.class);
        NativeDbDatasourceConfig nativeDbDatasourceConfig = new NativeDbDatasourceConfig(dbProperties, 1L, 1L, 2);
        nativeDbLocksServiceFactory.when(() -> NativeDbLocksServiceFactory.create(nativeDbDatasourceConfig))
                .thenReturn(nativeDbLocksService1, nativeDbLocksService2);
        provider.initServices(nativeDbDatasourceConfig);

        Set<NativeDbLockInfo> allLocksCopy = provider.getAllLocksCopy();
        // The infos are mocks, so the test compares their LockIds rather than the info objects
        // themselves.
        Set<LockId> expectedLockIds = Set.of(lockInfo1, lockInfo2, lockInfo3, lockInfo4).stream()
                .map(NativeDbLockInfo::getLockId)
                .collect(Collectors.toUnmodifiableSet());
        Set<LockId> actualLockIds = allLocksCopy.stream()
                .map(NativeDbLockInfo::getLockId)
                .collect(Collectors.toUnmodifiableSet());
        // containsAll lets the merged result hold extra entries, as long as all four lock ids from
        // both services appear in it.
        assertTrue(actualLockIds.containsAll(expectedLockIds));
    }
}
