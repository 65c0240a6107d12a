/*
 * Implements the JDBC Wrapper contract on behalf of an outer object and the inner object it wraps.
 * Each lookup checks the outer object first, then the inner object, then whatever the inner object
 * reports it can unwrap to.
 */
package org.jalrenor.storage.wrapper;

import java.sql.SQLException;
import java.sql.Wrapper;
import java.util.Objects;

/**
 * Used to Delegate calls for the Wrapper interface
 */
public class WrapperDelegate implements Wrapper {
    private final Wrapper wrapper;
    private final Wrapper wrapped;

    public WrapperDelegate(Wrapper wrapper, Wrapper wrapped) {
        this.wrapper = Objects.requireNonNull(wrapper, "Null wrapped object");
        this.wrapped = Objects.requireNonNull(wrapped, "Null wrapped object");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return isWrapperFor(iface, wrapper, wrapped);
    }

    public static boolean isWrapperFor(Class<?> iface, Wrapper wrapper, Wrapper wrapped) throws SQLException {
        // The outer object is only tested with isInstance; the inner one is asked through its own
        // isWrapperFor, which by the JDBC contract also covers its own type.
        return iface.isInstance(wrapper) || wrapped.isWrapperFor(iface);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(wrapper)) {
            return iface.cast(wrapper);
        } else if (iface.isInstance(wrapped)) {
            return iface.cast(wrapped);
        } else if (wrapped.isWrapperFor(iface)) {
            return wrapped.unwrap(iface);
        } else {
            // Reached only when no level matches, such as a type that neither object implements
            // and the inner chain does not report.
            throw new SQLException("Wrapped of type '" + wrapped.getClass().getName() + "' cannot be unwrapped as '" + iface.getName() + "'");
        }
    }
}
