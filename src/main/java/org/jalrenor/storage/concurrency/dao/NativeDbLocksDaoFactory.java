/*
 * Maps a DbType to its native-lock DAO: PostgreSQL gets a PostgresNativeDbLocksDao over the given
 * DataSource, and every other type is rejected with IllegalArgumentException.
 */
package org.jalrenor.storage.concurrency.dao;

import javax.sql.DataSource;

import lombok.experimental.UtilityClass;

import org.jalrenor.storage.DbType;

@UtilityClass
public final class NativeDbLocksDaoFactory {

    public static NativeDbLocksDao create(DbType dbType, DataSource dataSource) {
        return switch (dbType) {
            case POSTGRESQL -> new PostgresNativeDbLocksDao(dataSource);
            case DERBY, MSSQL, MYSQL, MARIADB, ORACLE -> throw new IllegalArgumentException("The specified DbType: " + dbType + " does not support native locks");
        };
    }
}
