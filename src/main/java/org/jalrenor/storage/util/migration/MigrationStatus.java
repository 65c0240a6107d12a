/*
 * Two-valued status, SUCCESSFUL or FAILED, with no fields or behaviour of its own.
 */
package org.jalrenor.storage.util.migration;

public enum MigrationStatus {
    SUCCESSFUL,
    FAILED
}
