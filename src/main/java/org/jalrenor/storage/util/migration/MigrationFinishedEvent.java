package org.jalrenor.storage.util.migration;

import javax.annotation.Nullable;

/**
 * Reported when the schema migration of a tenant (null in single-tenant mode) ends.
 *
 * @param exception the failure, when the status is FAILED
 */
public record MigrationFinishedEvent(@Nullable String tenantId, MigrationStatus status, @Nullable Exception exception) {
}
