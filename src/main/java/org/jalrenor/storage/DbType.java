package org.jalrenor.storage;

import java.util.Locale;

/**
 * The database types the storage layer supports.
 */
public enum DbType {
    DERBY, MYSQL, ORACLE, MSSQL, POSTGRESQL, MARIADB;

    @Override
    public String toString() {
        // Gives the lower-case name, such as "mysql". DbProperties upper-cases the value before
        // calling valueOf.
        return name().toLowerCase(Locale.ROOT);
    }
}
