package org.jalrenor.storage.priviledges;

import java.sql.Connection;

/**
 * Default verifier. It creates a parent table and a child table with a foreign key to the parent.
 * The constants are protected so the Postgres subclass can pass the same DDL.
 */
public class GenericDBPrivilegesVerifier implements DBPrivilegesVerifier {
    /**
     * SQL to create parent table
     */
    protected static final String CREATE_TABLE1_STRING =
            "CREATE TABLE t1<suffix> (\n" +
                    "  ppkey             BIGINT, \n" +
                    "  CONSTRAINT t1id<suffix> PRIMARY KEY (ppkey)\n" +
                    ")";

    /**
     * SQL to add child table
     */
    protected static final String CREATE_TABLE2_STRING =
            "CREATE TABLE t2<suffix> (\n" +
                    "  id             BIGINT,\n" +
                    "  ffkey         BIGINT,\n" +
                    "  CONSTRAINT id<suffix> PRIMARY KEY (id),\n" +
                    "  CONSTRAINT t2_fk<suffix> FOREIGN KEY (ffkey) REFERENCES t1<suffix> (ppkey)\n" +
                    ");";


    /**
     * @param con db connection
     * @param jcrCaller the caller
     * @return true IFF the user in the connection has permissions to the database
     */
    @Override
    public boolean isSufficientPrivileges(Connection con, String jcrCaller) {
        // The <suffix> token appears in every table and constraint name, in both statements.
        return DbPrivilegesUtil.isSufficientPrivileges(con, jcrCaller, CREATE_TABLE1_STRING, CREATE_TABLE2_STRING);
    }
}
