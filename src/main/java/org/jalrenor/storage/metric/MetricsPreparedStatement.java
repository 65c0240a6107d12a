/*
 * Wraps a JDBC PreparedStatement in a dynamic proxy whose handler is this class, so each call
 * passes through the invoke dispatch inherited from MetricsStatement. Only the choice of SQL text
 * to time is overridden: the SQL given at creation is stored and used when an execute method is
 * called without arguments.
 */
package org.jalrenor.storage.metric;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Wrapper for {@link PreparedStatement} that uses metrics to store measurements.
 */
public class MetricsPreparedStatement extends MetricsStatement implements InvocationHandler {

    private final SqlQuery sql;

    private MetricsPreparedStatement(PreparedStatement preparedStatement, SqlQuery sql, DatabaseMetrics metrics) {
        super(preparedStatement, metrics);
        this.sql = Objects.requireNonNull(sql, "Null sql");
    }

    /**
     * Overload that turns the raw SQL string into a SqlQuery before building the proxy.
     */
    static PreparedStatement newInstance(@Nonnull PreparedStatement toWrap, @Nonnull String sql, @Nonnull DatabaseMetrics metrics) {
        return newInstance(toWrap, new SqlQuery(sql), metrics);
    }

    /**
     * The proxy exposes only the PreparedStatement interface and is defined in the wrapped driver
     * class's loader.
     */
    public static PreparedStatement newInstance(@Nonnull PreparedStatement toWrap, @Nonnull SqlQuery sql, @Nonnull DatabaseMetrics metrics) {
        MetricsPreparedStatement proxy = new MetricsPreparedStatement(toWrap, sql, metrics);
        return (PreparedStatement) Proxy.newProxyInstance(
                toWrap.getClass().getClassLoader(),
                new Class[]{PreparedStatement.class},
                proxy);
    }

    /**
     * An argument-taking call such as executeQuery(String) times the string it was given, not the
     * prepared SQL.
     */
    @Override
    Object execute(Method method, Object[] args) throws Throwable {
        // without arguments the prepared statement's own SQL is the one being executed
        String sqlToExecute = isNullOrEmpty(args) ? sql.getSql() : (String) args[0];
        // Both paths go through doExecute, so timing and result-set wrapping match plain
        // statements.
        return doExecute(method, new SqlQuery(sqlToExecute), args);
    }

    /**
     * Proxy passes null as args for interface methods that take no arguments, so both null and
     * empty count as no SQL.
     */
    private boolean isNullOrEmpty(Object[] args) {
        return args == null || args.length == 0;
    }
}
