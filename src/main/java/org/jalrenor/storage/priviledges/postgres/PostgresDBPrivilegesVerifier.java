/*
 * Checks PostgreSQL privileges with the parent's inherited table-creation SQL, but passes
 * DbPrivilegesUtil an extra true argument that the generic verifier omits.
 */
package org.jalrenor.storage.priviledges.postgres;

import java.sql.Connection;

import org.jalrenor.storage.priviledges.DbPrivilegesUtil;
import org.jalrenor.storage.priviledges.GenericDBPrivilegesVerifier;

public class PostgresDBPrivilegesVerifier extends GenericDBPrivilegesVerifier {

    @Override
    public boolean isSufficientPrivileges(Connection con, String jcrCaller) {
        return DbPrivilegesUtil.isSufficientPrivileges(con, jcrCaller, CREATE_TABLE1_STRING, CREATE_TABLE2_STRING, true);
    }
}
