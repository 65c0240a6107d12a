package org.jalrenor.storage.metric;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;

import javax.annotation.Nonnull;

/**
 * Wrapper for {@link ResultSet} that has no functionality at the moment - just pass the call through.
 * <P/>
 * Tracing is only done around statement execution - not on iterating over the result set.
 */
public class MetricsResultSet extends MetricsWrapper<ResultSet> implements InvocationHandler {

    /**
     * Holds the statement's metrics but never records into them; timing ends once the executing
     * call returns the set.
     */
    MetricsResultSet(ResultSet statement, DatabaseMetrics metrics) {
        super(statement, metrics);
    }

    public static ResultSet newInstance(@Nonnull ResultSet toWrap, @Nonnull DatabaseMetrics metrics) {
        MetricsResultSet proxy = new MetricsResultSet(toWrap, metrics);
        return (ResultSet) Proxy.newProxyInstance(
                toWrap.getClass().getClassLoader(),
                new Class[]{ResultSet.class},
                proxy);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Wrapper methods are answered by this object so unwrap can expose the raw driver result
        // set behind the proxy.
        if ("isWrapperFor".equals(method.getName())) {
            return isWrapperFor((Class<?>) args[0]);
        }
        if ("unwrap".equals(method.getName())) {
            return unwrap((Class<ResultSet>) args[0]);
        }
        return invokeWrapped(method, args);
    }

}
