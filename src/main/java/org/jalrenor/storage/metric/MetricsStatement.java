/*
 * Acts as a dynamic proxy handler for a JDBC Statement that times SQL execution. invoke routes
 * calls by method name: execute, executeQuery and executeUpdate go to execute, which takes the
 * first argument as the SQL text and hands over to doExecute. doExecute times the call under a
 * per-SQL entry in DatabaseMetrics and wraps any returned ResultSet in a MetricsResultSet.
 * isWrapperFor and unwrap are answered by the base class, and every other call is forwarded
 * unchanged.
 */
package org.jalrenor.storage.metric;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.annotation.Nonnull;

/**
 * Wrapper for {@link Statement} that uses metrics to store measurements.
 */
public class MetricsStatement extends MetricsWrapper<Statement> implements InvocationHandler {

    MetricsStatement(Statement statement, DatabaseMetrics metrics) {
        super(statement, metrics);
    }

    public static Statement newInstance(@Nonnull Statement toWrap, @Nonnull DatabaseMetrics metrics) {
        MetricsStatement proxy = new MetricsStatement(toWrap, metrics);
        return (Statement) Proxy.newProxyInstance(
                toWrap.getClass().getClassLoader(),
                new Class[]{Statement.class},
                proxy);
    }

    public DatabaseMetrics getMetrics() {
        return metrics;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Matching is by name only, so every overload of these three methods is timed, while names
        // such as executeBatch fall through untimed.
        if ("execute".equals(method.getName()) || "executeQuery".equals(method.getName()) || "executeUpdate".equals(method.getName())) {
            return execute(method, args);
        }
        // Answered by the MetricsWrapper delegate rather than forwarded to the driver.
        if ("isWrapperFor".equals(method.getName())) {
            return isWrapperFor((Class<?>) args[0]);
        }
        if ("unwrap".equals(method.getName())) {
            return unwrap((Class<Statement>) args[0]);
        }
        return invokeWrapped(method, args);
    }

    /**
     * Relies on the SQL string being the first argument, as in each of Statement's execute
     * overloads.
     */
    Object execute(Method method, Object[] args) throws Throwable {
        SqlQuery sqlQuery = new SqlQuery((String) args[0]);
        return doExecute(method, sqlQuery, args);
    }

    // this is broken out so that it can be reused for prepared statements
    Object doExecute(Method method, SqlQuery sqlQuery, Object[] args) throws Throwable {
        // The metric entry for this SQL is looked up, or created on its first execution.
        MetricSqlQuery metricQuery = metrics.getOrCreateQuery(sqlQuery);
        // The timer is closed whenever the block exits, whether the driver call returns or throws.
        try (MetricSqlQuery.TimerWrapper ignored = metricQuery.time()) {
            Object result = method.invoke(wrapped, args);
            // wrap result if it's a result set
            if (result instanceof ResultSet) {
                // Result sets share the same metrics object as their statement.
                result = MetricsResultSet.newInstance((ResultSet) result, metrics);
            }
            return result;
        } catch (InvocationTargetException e) {
            // the driver's own exception reaches the caller
            throw e.getTargetException();
        }
    }

}
