package org.jalrenor.storage.priviledges.mssql;

import org.jalrenor.storage.priviledges.GenericDBPrivilegesVerifier;

/**
 * SQL Server takes the generic DDL.
 */
public class MssqlDBPrivilegesVerifier extends GenericDBPrivilegesVerifier {
}
