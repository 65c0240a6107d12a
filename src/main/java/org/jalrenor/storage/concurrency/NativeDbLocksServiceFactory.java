/*
 * Maps the configured DB type to a lock service: only PostgreSQL gets one, and every other listed
 * type throws IllegalArgumentException naming the type.
 */
package org.jalrenor.storage.concurrency;

import lombok.experimental.UtilityClass;

@UtilityClass
class NativeDbLocksServiceFactory {
    public static InternalNativeDbLocksService create(NativeDbDatasourceConfig config) {
        return switch (config.dbProps().getDbType()) {
            case POSTGRESQL -> new PostgresDbLocksService(config);
            case DERBY, MARIADB, MSSQL, MYSQL, ORACLE ->
                    throw new IllegalArgumentException("The specified DbType: " + config.dbProps().getDbType() +
                            " does not support native locks");
        };
    }
}
