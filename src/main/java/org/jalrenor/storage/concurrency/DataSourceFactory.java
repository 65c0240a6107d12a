package org.jalrenor.storage.concurrency;

import javax.sql.DataSource;

import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.HikariJDBCDataSource;

final class DataSourceFactory {

    /**
     * Creates a Hikari data source for native DB locks, sized by system properties.
     *
     * @param appName name of the data source
     * @param props   DB connection properties
     * @return the configured data source
     */
    public static DataSource create(String appName, DbProperties props) {
        HikariJDBCDataSource hikariJDBCDataSource = new HikariJDBCDataSource(appName, props);
        // Each setting is read from a system property on every call, so a change takes effect only
        // for data sources created afterwards. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        hikariJDBCDataSource.setMaximumPoolSize(Integer.parseInt(
                System.getProperty("native.db.locks.datasource.max.pool.size", "1")));
        hikariJDBCDataSource.setMinimumIdle(Integer.parseInt(
                System.getProperty("native.db.locks.datasource.min.idle", "1")));
        // A default of 0 is passed straight to Hikari, which treats a max lifetime of 0 as no
        // lifetime limit.
        hikariJDBCDataSource.setMaxLifetime(Integer.parseInt(
                System.getProperty("native.db.locks.datasource.max.lifetime", "0")));
        // The default of 60000 ms gives a caller up to one minute to obtain a pooled connection
        // before failing.
        hikariJDBCDataSource.setConnectionTimeout(Integer.parseInt(
                System.getProperty("native.db.locks.datasource.connection.timeout", "60000")));
        return hikariJDBCDataSource;
    }

    /**
     * Throws so that reflection cannot create an instance either.
     */
    private DataSourceFactory() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
