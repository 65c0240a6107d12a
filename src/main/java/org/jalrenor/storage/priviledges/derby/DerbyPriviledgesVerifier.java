package org.jalrenor.storage.priviledges.derby;

import org.jalrenor.storage.priviledges.GenericDBPrivilegesVerifier;

/**
 * Derby takes the generic DDL.
 */
public class DerbyPriviledgesVerifier extends GenericDBPrivilegesVerifier {
}
