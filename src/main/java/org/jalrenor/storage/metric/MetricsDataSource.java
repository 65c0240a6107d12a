/*
 * Decorates a JDBC DataSource so that, while its DatabaseMetrics is enabled, each connection
 * request is timed and the returned connection is wrapped by MetricsConnection with the same
 * metrics object. When metrics are disabled, connections pass through unwrapped. Pool name, health
 * and close are forwarded only when the wrapped source supports them, and the other DataSource
 * methods delegate directly. unwrap and isWrapperFor check this class first, so callers can reach
 * the metrics layer through the JDBC wrapper API.
 */
package org.jalrenor.storage.metric;

import com.codahale.metrics.Timer;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.sql.DataSource;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.JFrogDataSource;

@Slf4j
public class MetricsDataSource implements JFrogDataSource {
    private final DataSource wrapped;
    @Getter
    private final DatabaseMetrics metrics;

    public MetricsDataSource(@Nonnull DataSource toWrap) {
        this(toWrap, null);
    }

    public MetricsDataSource(@Nonnull DataSource toWrap, @Nullable DbProperties props) {
        log.debug("Initializing metrics datasource");
        this.wrapped = Objects.requireNonNull(toWrap, "Null Data Source");
        // Without props, the cache tracks DatabaseMetrics.DEFAULT_MAX_QUERIES_TO_TRACK (1000)
        // distinct queries.
        int maxQueriesToTrack = DatabaseMetrics.DEFAULT_MAX_QUERIES_TO_TRACK;
        if (props != null) {
            maxQueriesToTrack = props.getMaxQueriesToTrack();
        }
        this.metrics = new DatabaseMetrics(maxQueriesToTrack);
    }

    @Override
    public Connection getConnection() throws SQLException {
        // The flag is read on each call, so toggling metrics affects only connections obtained
        // afterwards.
        if (metrics.isEnabled()) {
            // The timer context closes on return or on an SQLException, so failed acquisitions are
            // timed too, and the interval includes wrapping the connection.
            try (Timer.Context ignored = getConnectionsMetrics().time()) {
                return MetricsConnection.newInstance(wrapped.getConnection(), metrics);
            }
        } else {
            return wrapped.getConnection();
        }
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        if (metrics.isEnabled()) {
            try (Timer.Context ignored = getConnectionsMetrics().time()) {
                return MetricsConnection.newInstance(wrapped.getConnection(username, password), metrics);
            }
        } else {
            return wrapped.getConnection(username, password);
        }
    }

    @Override
    public String getPoolName() {
        return wrapped instanceof JFrogDataSource ? ((JFrogDataSource) wrapped).getPoolName() : null;
    }

    @Override
    public void health() {
        // Falls back to the interface's default health check when the wrapped source isn't a
        // JFrogDataSource.
        if (wrapped instanceof JFrogDataSource) {
            ((JFrogDataSource) wrapped).health();
        } else {
            JFrogDataSource.super.health();
        }
    }

    @Override
    public void close() throws IOException {
        // A wrapped source that isn't Closeable is left as it is.
        if (wrapped instanceof Closeable) {
            ((Closeable) wrapped).close();
        }
    }

    Timer getConnectionsMetrics() {
        return metrics.connections();
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        wrapped.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return wrapped.getLoginTimeout();
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return wrapped.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        wrapped.setLogWriter(out);
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return wrapped.getParentLogger();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // This object is checked before delegating, so a query for MetricsDataSource succeeds at
        // this layer and any other interface is answered by the wrapped chain.
        return iface.isInstance(this) || wrapped.isWrapperFor(iface);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return (T) this;
        } else {
            return wrapped.unwrap(iface);
        }
    }
}
