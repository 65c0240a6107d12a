/*
 * Checks TomcatJDBCDataSource.health() using a Mockito mock whose health() alone runs real code,
 * with getConnection and getPoolName stubbed. A failing getConnection must surface as a
 * DataSourceHealthException naming the pool and carrying the SQLException as cause, while a
 * connection that returns without error, even null, must pass.
 */
package org.jalrenor.storage;

import java.sql.SQLException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.doCallRealMethod;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class TomcatJDBCDataSourceTest {

    private TomcatJDBCDataSource tomcatJDBCDataSource;

    @BeforeEach
    void setUp() {
        // Mocking the whole class lets getConnection be stubbed with no real pool behind it.
        tomcatJDBCDataSource = mock(TomcatJDBCDataSource.class);
        when(tomcatJDBCDataSource.getPoolName()).thenReturn("testDataSource");
        doCallRealMethod().when(tomcatJDBCDataSource).health();
    }

    @Test
    void healthFail() throws SQLException {
        when(tomcatJDBCDataSource.getConnection()).thenThrow(new SQLException("Failed on purpose"));
        Exception thrown = assertThrows(DataSourceHealthException.class, () -> tomcatJDBCDataSource.health(),
                "Expected health() to throw, but it didn't");
        // The message is built from getPoolName, stubbed in setup as "testDataSource".
        assertEquals("DataSource: testDataSource is not healthy.", thrown.getMessage());
        assertEquals("Failed on purpose", thrown.getCause().getMessage());
    }

    @Test
    void healthSuccess() throws SQLException {
        // Returning null shows health() only needs getConnection not to throw.
        when(tomcatJDBCDataSource.getConnection()).thenReturn(null);
        assertDoesNotThrow((Executable) () -> tomcatJDBCDataSource.health());
    }
}
