/*
 * Decorates a JDBC Connection through a dynamic proxy whose handler is this class. invoke
 * dispatches by method name. Statements from createStatement and prepareStatement are wrapped in
 * metric-aware proxies. isWrapperFor and unwrap go to the inherited wrapper methods, and every
 * other call is forwarded unchanged through invokeWrapped.
 */
package org.jalrenor.storage.metric;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.annotation.Nonnull;

public class MetricsConnection extends MetricsWrapper<Connection> implements InvocationHandler {

    private MetricsConnection(Connection connection, DatabaseMetrics metrics) {
        super(connection, metrics);
    }

    /**
     * Returns a new proxied instance of the input connection.
     *
     * @param toWrap  connection to wrap
     * @param metrics the metrics
     * @return decorated connection with metrics support
     */
    public static Connection newInstance(@Nonnull Connection toWrap, @Nonnull DatabaseMetrics metrics) {
        MetricsConnection proxy = new MetricsConnection(toWrap, metrics);
        // The proxy implements only Connection, so it can be cast to that interface alone.
        return (Connection) Proxy.newProxyInstance(toWrap.getClass().getClassLoader(),
                new Class[]{Connection.class}, proxy);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Matching by name covers every overload of the method.
        if ("createStatement".equals(method.getName())) {
            return createStatement(method, args);
        }
        if ("prepareStatement".equals(method.getName())) {
            return prepareStatement(method, args);
        }
        if ("isWrapperFor".equals(method.getName())) {
            // Both isWrapperFor and unwrap take exactly one argument, the target Class.
            return isWrapperFor((Class<?>) args[0]);
        }
        if ("unwrap".equals(method.getName())) {
            return unwrap((Class<?>) args[0]);
        }
        return invokeWrapped(method, args);
    }

    private Object createStatement(Method method, Object[] args) throws Throwable {
        Statement statement = (Statement) invokeWrapped(method, args);
        return MetricsStatement.newInstance(statement, metrics);
    }

    private PreparedStatement prepareStatement(Method method, Object[] args) throws Throwable {
        // If preparation throws, the exception propagates and no wrapper is built.
        PreparedStatement preparedStatement = (PreparedStatement) invokeWrapped(method, args);
        // Every JDBC prepareStatement overload takes the SQL string first, so args[0] is always
        // the query text.
        SqlQuery sql = new SqlQuery((String) args[0]);
        return MetricsPreparedStatement.newInstance(preparedStatement, sql, metrics);
    }
}
