package org.jalrenor.storage.priviledges;

import java.sql.Connection;

/**
 * Checks that the database user may create and drop the tables a schema needs.
 */
public interface DBPrivilegesVerifier {

    /**
     * @param con    db connection
     * @param caller the caller, for the log
     * @return true IFF the user in the connection has permissions to the database
     */
    boolean isSufficientPrivileges(Connection con, String caller);
}
