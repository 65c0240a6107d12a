/*
 * Maps a DbType to the privileges verifier that handles it, and returns a new instance on every
 * call so callers share no verifier state.
 */
package org.jalrenor.storage.priviledges;

import org.jalrenor.storage.DbType;
import org.jalrenor.storage.priviledges.derby.DerbyPriviledgesVerifier;
import org.jalrenor.storage.priviledges.mssql.MssqlDBPrivilegesVerifier;
import org.jalrenor.storage.priviledges.mysql.MysqlDBPrivilegesVerifier;
import org.jalrenor.storage.priviledges.oracle.OracleDbPrivilegesVerifier;
import org.jalrenor.storage.priviledges.postgres.PostgresDBPrivilegesVerifier;

public class DBPrivilegesVerifierFactory {

    /**
     * A factory method to create proper DB Privileges Verifier according to DB Type
     *
     * @param dbType Current DB Type
     * @return DBPrivilegesVerifier instance
     */
    public static DBPrivilegesVerifier createDBPrivilegesVerifier(DbType dbType) {
        switch (dbType) {
            case MYSQL:
                return new MysqlDBPrivilegesVerifier();
            case ORACLE:
                return new OracleDbPrivilegesVerifier();
            case MSSQL:
                return new MssqlDBPrivilegesVerifier();
            case POSTGRESQL:
                return new PostgresDBPrivilegesVerifier();
            case DERBY:
                return new DerbyPriviledgesVerifier();
            // MariaDB reuses the MySQL verifier rather than having a class of its own.
            case MARIADB:
                return new MysqlDBPrivilegesVerifier();
            // Any other constant fails with a RuntimeException that names it; a null dbType never
            // gets here, because switching on a null enum throws NullPointerException.
            default:
                throw new RuntimeException(dbType.name() + " Not supported");
        }
    }

}
