package org.jalrenor.storage.priviledges.mysql;

import org.jalrenor.storage.priviledges.GenericDBPrivilegesVerifier;

/**
 * MySQL and MariaDB takes the generic DDL.
 */
public class MysqlDBPrivilegesVerifier extends GenericDBPrivilegesVerifier {
}
