/*
 * Checks which lock service NativeDbLocksServiceFactory.create builds for each DbType: POSTGRESQL
 * must give a PostgresDbLocksService, and every other enum value must raise
 * IllegalArgumentException. DataSourceFactory and NativeDbLocksDaoFactory are mocked statically,
 * so create gets a mock DataSource and a mock DAO and never opens a real connection.
 */
package org.jalrenor.storage.concurrency;

import javax.sql.DataSource;

import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.concurrency.dao.NativeDbLocksDao;
import org.jalrenor.storage.concurrency.dao.NativeDbLocksDaoFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.MockitoAnnotations;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

class NativeDbLocksServiceFactoryTest {

    @Mock
    private DbProperties props;

    private AutoCloseable mocks;
    private MockedStatic<DataSourceFactory> dataSourceFactory;
    private MockedStatic<NativeDbLocksDaoFactory> nativeDbLocksDaoFactory;

    @BeforeEach
    void setUp() {
        mocks = MockitoAnnotations.openMocks(this);
        dataSourceFactory = mockStatic(DataSourceFactory.class);
        nativeDbLocksDaoFactory = mockStatic(NativeDbLocksDaoFactory.class);
        NativeDbLocksDao nativeDbLocksDao = mock(NativeDbLocksDao.class);
        // The DAO factory returns the same mock DAO for any DbType and DataSource, so the choice
        // between types depends only on the factory being tested.
        nativeDbLocksDaoFactory.when(() -> NativeDbLocksDaoFactory.create(any(DbType.class), any(DataSource.class)))
                .thenReturn(nativeDbLocksDao);
        // Any lock the mock DAO is asked to acquire succeeds, whatever category and key it is
        // given.
        when(nativeDbLocksDao.tryToAcquireLock(anyString(), anyString())).thenReturn(true);
    }

    @AfterEach
    void tearDown() throws Exception {
        // All three must be closed so the static mocks do not carry over into other tests on this
        // thread.
        mocks.close();
        dataSourceFactory.close();
        nativeDbLocksDaoFactory.close();
    }

    @ParameterizedTest
    @EnumSource(DbType.class)
    void getLockServiceByType(DbType type) throws Exception {
        when(props.getDbType()).thenReturn(type);
        // The data source stub is set inside each parameterized run because the stubbing depends
        // on this test's static mock.
        dataSourceFactory.when(() -> DataSourceFactory.create(anyString(), any(DbProperties.class)))
                .thenReturn(mock(DataSource.class));

        if (type.equals(DbType.POSTGRESQL)) {
            // Try-with-resources closes the created service, since a service built during the test
            // would otherwise stay open.
            try (NativeDbLocksService lockServiceByType =
                    NativeDbLocksServiceFactory.create(new NativeDbDatasourceConfig(props, 1L, 1L, 1))) {
                assertTrue(lockServiceByType instanceof PostgresDbLocksService);
            }
        } else {
            // The config is built outside the lambda so that only the call to create can throw the
            // expected exception.
            NativeDbDatasourceConfig nativeDbDatasourceConfig = new NativeDbDatasourceConfig(props, 1L, 1L, 1);
            assertThrows(IllegalArgumentException.class,
                    () -> NativeDbLocksServiceFactory.create(nativeDbDatasourceConfig));
        }
    }
}
