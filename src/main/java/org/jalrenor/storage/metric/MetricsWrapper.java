package org.jalrenor.storage.metric;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.Wrapper;
import java.util.Objects;

import org.jalrenor.storage.wrapper.WrapperDelegate;

/**
 * The base wrapper class for underneath DB resources - statements, prepared statements and result sets.
 */
public abstract class MetricsWrapper<W extends Wrapper> implements Wrapper {

    protected final DatabaseMetrics metrics;
    final W wrapped;

    private final WrapperDelegate wrapperDelegate;

    /**
     * Both arguments are required; the delegate is built last so it gets the fully assigned
     * wrapped object.
     */
    protected MetricsWrapper(W wrapped, DatabaseMetrics metrics) {
        this.wrapped = Objects.requireNonNull(wrapped, "Null wrapped object");
        this.metrics = Objects.requireNonNull(metrics, "Null metrics database");

        // This is the single shared implementation of isWrapperFor and unwrap for statements,
        // prepared statements and result sets.
        wrapperDelegate = new WrapperDelegate(this, wrapped);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return wrapperDelegate.isWrapperFor(iface);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return wrapperDelegate.unwrap(iface);
    }

    /**
     * Calls the method on the wrapped object; the driver's own exception reaches the caller.
     */
    Object invokeWrapped(Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(wrapped, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }
}
