package org.jalrenor.storage.multitenant;

import com.zaxxer.hikari.pool.HikariProxyConnection;

import java.util.stream.Stream;

import lombok.SneakyThrows;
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
    private TenantAwareDataSource tenantAwareDataSource;
    @Mock
    private HikariProxyConnection hikariProxyConnection;

    private MockitoSession mockitoSession;

    @BeforeEach
    void setUp() {
        // Strict stubs make any unused stubbing in a test fail the run when finishMocking is
        // called in tearDown.
        mockitoSession = Mockito.mockitoSession()
                .strictness(Strictness.STRICT_STUBS)
                .initMocks(this)
                .startMocking();
    }

    @AfterEach
    void tearDown() {
        // Finishing the session validates strict stubbing, so an unused stub surfaces here rather
        // than in the test body.
        mockitoSession.finishMocking();
    }

    @Test
    @SneakyThrows
    void verifyConnectionInstance() {
        Mockito.when(tenantAwareDataSource.getConnection()).thenReturn(hikariProxyConnection);
        Assertions.assertNotNull(tenantAwareDataSource.getConnection());
        // The connection is a mock, so getSchema is unstubbed and returns Mockito's default of
        // null.
        Assertions.assertNull(tenantAwareDataSource.getConnection().getSchema());
    }

    private static Stream<Arguments> multiTenantServiceProvider() {
        // Supplies one true and one false argument for a parameterized test.
        return Stream.of(Arguments.of(true), Arguments.of(false));
    }
}
