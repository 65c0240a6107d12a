/*
 * Adds a liveness probe to a JDBC data source: health() opens and immediately closes one
 * connection, turning any SQLException into an error named by the pool.
 */
package org.jalrenor.storage;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Executor;

import javax.sql.DataSource;

/**
 * JFrog extension of javax.sql.DataSource interface.
 * Adds health check methods to DataSource instance
 */
public interface JFrogDataSource extends DataSource, Closeable {
    default Executor getNetworkTimeoutExecutor() {
        return null;
    }

    default void health() {
        try {
            final Connection connection = getConnection();
            // A null connection still passes; only an SQLException fails the check.
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            throw new DataSourceHealthException(String.format("DataSource: %s is not healthy.", getPoolName()), e);
        }
    }

    String getPoolName();
}
