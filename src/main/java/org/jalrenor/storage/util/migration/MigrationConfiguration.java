/*
 * Immutable options, built through Lombok's builder, for one schema-initialization run; every
 * field except the two booleans may be null.
 */
package org.jalrenor.storage.util.migration;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public final class MigrationConfiguration {

    @Nullable
    private final String sql;
    private final boolean dbPermissionCheckRequired;
    @Nullable
    private final Integer numberOfParallelMigrations;
    @Nullable
    private final String tableNameToCheckBeforeDbInit;
    @Nullable
    private final Consumer<MigrationFinishedEvent> onMigrationFinish;

    /**
     * Defaults to true when the builder leaves it unset.
     */
    @Builder.Default
    private final boolean allowNonPostgresql = true;
}
