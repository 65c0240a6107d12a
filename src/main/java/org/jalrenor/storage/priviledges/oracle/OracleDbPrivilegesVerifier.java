package org.jalrenor.storage.priviledges.oracle;

import java.sql.Connection;

import org.jalrenor.storage.priviledges.DBPrivilegesVerifier;
import org.jalrenor.storage.priviledges.DbPrivilegesUtil;

/**
 * The DDL uses NUMBER(5, 0) where the generic verifier uses BIGINT. The constants are private, so
 * they are separate from the generic ones.
 */
public class OracleDbPrivilegesVerifier implements DBPrivilegesVerifier {

    /**
     * SQL to create parent table
     */
    private static final String CREATE_TABLE1_STRING =
            "CREATE TABLE t1<suffix> (" +
                    "   ppkey             NUMBER(5, 0), " +
                    "   CONSTRAINT t1id<suffix> PRIMARY KEY (ppkey) )";

    /**
     * SQL to add child table
     */
    private static final String CREATE_TABLE2_STRING =
            "CREATE TABLE t2<suffix> (" +
                    "\n  id             NUMBER(5, 0),  " +
                    " ffkey         NUMBER(5, 0),  " +
                    " CONSTRAINT id<suffix> PRIMARY KEY (id), " +
                    "  CONSTRAINT t2_fk<suffix> FOREIGN KEY (ffkey) REFERENCES t1<suffix> (ppkey))";


    /**
     * @param con       the connection
     * @param jcrCaller the caller
     * @return true IFF the user in the connection has permissions to the database
     */
    @Override
    public boolean isSufficientPrivileges(Connection con, String jcrCaller) {
        // This is the same four-argument call as the generic verifier; only the SQL text differs.
        return DbPrivilegesUtil.isSufficientPrivileges(con, jcrCaller, CREATE_TABLE1_STRING, CREATE_TABLE2_STRING);
    }
}
