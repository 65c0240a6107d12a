/*
 * Tests that TenantAwareDataSource hands out a connection through a per-tenant data source. Mocks
 * stand in for the tenant context, the registry, the tenant data source and its connection. The
 * data source factory passed to the constructor ignores its properties and returns the mocked data
 * source. A strict Mockito session wraps each test, so a stub that the code under test never calls
 * fails the test when mocking finishes.
 */
package org.jalrenor.storage.multitenant;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.sysconf.TenantAwareSysconfig;
import com.zaxxer.hikari.pool.HikariProxyConnection;

import java.util.Map;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.util.TenantAwareTestUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.provider.Arguments;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoSession;
import org.mockito.quality.Strictness;

class TenantAwareDataSourceTest {

    @Mock
    private TenantContextService tenantContextService;
    @Mock
    private TenantRegistryService tenantRegistryService;
    @Mock
    private JFrogDataSource tenantDataSource;
    @Mock
    private HikariProxyConnection hikariProxyConnection;

    private MockitoSession mockitoSession;

    @BeforeEach
    void setUp() {
        // initMocks fills the @Mock fields anew for each test, and STRICT_STUBS turns unused stubs
        // into errors.
        mockitoSession = Mockito.mockitoSession()
                .strictness(Strictness.STRICT_STUBS)
                .initMocks(this)
                .startMocking();
    }

    @AfterEach
    void tearDown() {
        // Must run after each test: this is where strict stubbing reports unused stubs.
        mockitoSession.finishMocking();
    }

    @Test
    @SneakyThrows
    void verifyConnectionInstance() {
        // The real data source hands out the connection of the current tenant's pool.
        Mockito.when(tenantContextService.getTenantContext()).thenReturn(new TenantContext("tenant1", Map.of()));
        // Each getConnection call on the mocked data source returns the same connection mock.
        Mockito.when(tenantDataSource.getConnection()).thenReturn(hikariProxyConnection);
        TenantAwareSysconfig sysconfig = TenantAwareTestUtil.tenantAwareConfigBuilder().build();
        // Try-with-resources closes the tenant-aware data source even when an assertion fails.
        try (TenantAwareDataSource tenantAwareDataSource = new TenantAwareDataSource(sysconfig, tenantContextService,
                tenantRegistryService, "service1", props -> tenantDataSource)) {
            Assertions.assertNotNull(tenantAwareDataSource.getConnection());
            // An unstubbed String method on a mock returns null, so the schema is expected to be
            // null.
            Assertions.assertNull(tenantAwareDataSource.getConnection().getSchema());
        }
    }

    private static Stream<Arguments> multiTenantServiceProvider() {
        return Stream.of(Arguments.of(true), Arguments.of(false));
    }
}
