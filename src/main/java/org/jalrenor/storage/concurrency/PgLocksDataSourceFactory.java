/*
 * Builds a HikariJDBCDataSource from an application name and DB properties, then sets its pool
 * size, minimum idle count, max lifetime and connection timeout from system properties, so lock
 * connections can be tuned without code changes.
 */
package org.jalrenor.storage.concurrency;

import javax.sql.DataSource;

import lombok.experimental.UtilityClass;

import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.HikariJDBCDataSource;

@UtilityClass
final class PgLocksDataSourceFactory {


    public static DataSource create(String appName, DbProperties props) {
        HikariJDBCDataSource hikariJDBCDataSource = new HikariJDBCDataSource(appName, props);
        // The defaults keep one connection as both the maximum and the minimum idle count; each
        // value goes through Integer.parseInt, so a non-numeric property throws
        // NumberFormatException.
        hikariJDBCDataSource.setMaximumPoolSize(Integer.parseInt(System.getProperty(
                "native.db.locks.datasource.max.pool.size", "1")));
        hikariJDBCDataSource.setMinimumIdle(Integer.parseInt(System.getProperty(
                "native.db.locks.datasource.min.idle", "1")));
        hikariJDBCDataSource.setMaxLifetime(Integer.parseInt(System.getProperty(
                "native.db.locks.datasource.max.lifetime", "0")));
        hikariJDBCDataSource.setConnectionTimeout(Integer.parseInt(System.getProperty(
                "native.db.locks.datasource.connection.timeout", "60000")));
        return hikariJDBCDataSource;
    }
}
