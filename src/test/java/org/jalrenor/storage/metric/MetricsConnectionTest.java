/*
 * Checks that MetricsConnection.newInstance wraps a JDBC Connection in a java.lang.reflect.Proxy.
 * Ordinary calls reach the wrapped mock. createStatement and prepareStatement come back as further
 * proxies whose handlers are MetricsStatement and MetricsPreparedStatement, so statements created
 * through the connection also go through metrics handlers.
 */
package org.jalrenor.storage.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class MetricsConnectionTest {

    @Test
    void testConnectionProxyPassThrough() throws SQLException {
        Connection mockConnection = mock(Connection.class);
        Connection connection = MetricsConnection.newInstance(mockConnection, new DatabaseMetrics());

        // verify proves the proxied call reached the wrapped connection exactly once, neither
        // dropped nor repeated.
        connection.getMetaData();
        verify(mockConnection, times(1)).getMetaData();
    }

    @Test
    void statementProxy() throws SQLException {
        Connection mockConnection = mock(Connection.class);
        when(mockConnection.createStatement()).thenReturn(mock(Statement.class));
        Connection connection = MetricsConnection.newInstance(mockConnection, new DatabaseMetrics());

        Statement statement = connection.createStatement();
        assertNotNull(statement);
        // isProxyClass shows a dynamic proxy was returned instead of the raw mock, and the
        // handler's exact class shows which wrapper was applied.
        assertTrue(Proxy.isProxyClass(statement.getClass()));
        assertEquals(Proxy.getInvocationHandler(statement).getClass(), MetricsStatement.class);
    }

    @Test
    void preparedStatementProxy() throws SQLException {
        Connection mockConnection = mock(Connection.class);
        String sql = "select x where y = ?";
        // The stub matches only this exact string, so the proxy must forward the SQL unchanged or
        // the mock would return null instead of the stubbed statement.
        when(mockConnection.prepareStatement(sql)).thenReturn(mock(PreparedStatement.class));
        Connection connection = MetricsConnection.newInstance(mockConnection, new DatabaseMetrics());

        PreparedStatement statement = connection.prepareStatement(sql);
        assertNotNull(statement);
        assertTrue(Proxy.isProxyClass(statement.getClass()));
        assertEquals(Proxy.getInvocationHandler(statement).getClass(), MetricsPreparedStatement.class);
    }

}
