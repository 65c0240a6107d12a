/*
 * Brings database schemas up to date with Flyway, either once for a single data source or once per
 * tenant when multi-tenancy is enabled. initSchemas is the entry point: in multi-tenant mode it
 * registers a listener so that tenants added later are also migrated, then runs every known tenant
 * on a fixed thread pool, each under its own tenant context. Each run may execute a bootstrap SQL
 * script and baseline Flyway, checks DB privileges when migrations are pending, then calls
 * migrate. The result, success or failure, goes to an optional callback as a
 * MigrationFinishedEvent.
 */
package org.jalrenor.storage.util.migration;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.sql.DataSource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.dbtype.DbTypeNotAllowedException;
import org.jalrenor.storage.priviledges.DBPrivilegesVerifierFactory;
import org.jalrenor.storage.util.DbUtils;

import static com.jalrenor.commons.multitenantinfra.registry.TenantRegistryUtils.getDatabaseMandatoryKeys;
import static java.util.Objects.requireNonNullElse;
import static java.util.concurrent.Executors.callable;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.jalrenor.storage.util.DbUtils.assertAllowedDbType;
import static org.jalrenor.storage.util.migration.MigrationStatus.FAILED;
import static org.jalrenor.storage.util.migration.MigrationStatus.SUCCESSFUL;

@Slf4j
@AllArgsConstructor
@Data
public final class MigrationUtil {
    /**
     * Name under which the tenant-added listener is registered with the tenant registry.
     */
    private static final String MIGRATION_TENANT_LISTENER = "MIGRATION_TENANT_LISTENER";

    private final MultiTenantConfiguration multiTenantConfiguration;
    private final TenantRegistryService tenantRegistryService;
    private final TenantContextService tenantContextService;
    private final Supplier<Flyway> flywayFactory;
    private final String service;
    private final DataSource dataSource;
    private final DbType dbType;

    /**
     * In multi-tenant mode, a failure for one tenant reaches only the callback and does not
     * propagate. In single-tenant mode the FAILED callback fires and the exception is rethrown.
     */
    public void initSchemas(@Nonnull MigrationConfiguration migrationConfiguration) throws TenantRegistryException,
            SQLFeatureNotSupportedException, InterruptedException, DbTypeNotAllowedException {

        String sql = migrationConfiguration.getSql();
        boolean checkPermissions = migrationConfiguration.isDbPermissionCheckRequired();
        Consumer<MigrationFinishedEvent> onMigrationFinish = migrationConfiguration.getOnMigrationFinish();
        String tableNameToCheckBeforeDbInit = migrationConfiguration.getTableNameToCheckBeforeDbInit();

        if (multiTenantConfiguration.getEnabled()) {

            // The listener is registered before the tenant list is read, so tenants added later
            // are still migrated even when there are no tenants now.
            registerTenantAddedListener(sql, checkPermissions, onMigrationFinish, tableNameToCheckBeforeDbInit);

            Map<String, TenantContext> tenantContextMap = tenantRegistryService.getAllTenantContexts();
            if (tenantContextMap.isEmpty()) {
                log.debug("No tenants found, skipping db init");
                return;
            }

            // allowNonPostgresql is not consulted here, and this check is reached only when at
            // least one tenant exists.
            if (!DbType.POSTGRESQL.equals(dbType)) {
                throw new SQLFeatureNotSupportedException("Non postgres db is not permitted in multi tenant mode");
            }

            // A null value falls back to two threads; a value below 1 makes newFixedThreadPool
            // throw IllegalArgumentException.
            int threadPoolSize = requireNonNullElse(migrationConfiguration.getNumberOfParallelMigrations(), 2);
            log.debug("Schema migrations pool size: {}", threadPoolSize);

            // Initialize the db table for each of the existing tenants
            ExecutorService executorService = Executors.newFixedThreadPool(threadPoolSize);
            try {
                // Each tenant becomes its own Callable, and each lambda is a distinct object, so
                // the set never merges tenants.
                Set<Callable<Object>> initTasks = tenantContextMap
                        .values()
                        .stream()
                        .map(tenant -> callable(() -> initSchemaByTenantContext(
                        flywayFactory,
                        sql,
                        checkPermissions,
                        tenant,
                        tableNameToCheckBeforeDbInit,
                        onMigrationFinish)))
                        .collect(Collectors.toSet());
                // Blocks until every task completes; the returned futures are not inspected, since
                // initSchemaByTenantContext catches every Exception itself.
                executorService.invokeAll(initTasks);
            } finally {
                // Called in finally so the pool's threads end even when invokeAll is interrupted.
                executorService.shutdown();
            }
        } else {
            try {
                Flyway flyway = flywayFactory.get();
                // The DB type check runs before any schema work, so a failure there also reaches
                // the FAILED callback below.
                assertAllowedDbType(flyway, dbType, migrationConfiguration.isAllowNonPostgresql());
                initSingleTenantSchema(flyway, sql, checkPermissions, tableNameToCheckBeforeDbInit);
                executeCallbackIfNeeded(onMigrationFinish, null, SUCCESSFUL, null);
            } catch (Exception e) {
                executeCallbackIfNeeded(onMigrationFinish, null, FAILED, e);
                // The compiler narrows e to the checked exceptions the try block can throw, which
                // the method declares, so it is rethrown with its original type.
                throw e;
            }
        }
    }

    /**
     * The lambda captures the configuration values, and the listener receives only a tenant id.
     */
    private void registerTenantAddedListener(String sql,
                                             boolean checkPermissions,
                                             Consumer<MigrationFinishedEvent> onMigrationFinish,
                                             String tableNameToCheckBeforeDbInit) {
        tenantRegistryService
                .registerForTenantAdded(
                        MIGRATION_TENANT_LISTENER,
                        tenantId -> onTenantAdded(
                                sql,
                                checkPermissions,
                                tableNameToCheckBeforeDbInit,
                                onMigrationFinish,
                                tenantId),
                        getDatabaseMandatoryKeys(service),
                        10);
    }

    @SneakyThrows
    private void onTenantAdded(String sql,
                               boolean checkPermissions,
                               String tableNameToCheck,
                               Consumer<MigrationFinishedEvent> onMigrationFinish,
                               String tenantId) {
        TenantContext tenantContext = tenantRegistryService.getTenantContext(tenantId);
        log.info("New tenant added - {}", tenantContext);
        initSchemaByTenantContext(
                flywayFactory,
                sql,
                checkPermissions,
                tenantContext,
                tableNameToCheck,
                onMigrationFinish);
    }

    /**
     * Both the pool and the listener use this per-tenant unit of work. The tenant context is set
     * before a Flyway is obtained from the factory. It is cleared in finally whether or not the
     * migration succeeds, so no context outlives its task.
     */
    private void initSchemaByTenantContext(Supplier<Flyway> flyway,
                                           String sql,
                                           boolean checkPermissions,
                                           TenantContext tenant,
                                           String tableNameToCheckBeforeDbInit,
                                           Consumer<MigrationFinishedEvent> onMigrationFinish) {

        try {
            log.info("Starting db migration for tenantId: {}", tenant.getId());
            tenantContextService.setTenantContext(tenant);
            initSingleTenantSchema(flyway.get(), sql, checkPermissions, tableNameToCheckBeforeDbInit);
            log.info("Done db migration for tenantId: {}", tenant.getId());
            executeCallbackIfNeeded(onMigrationFinish, tenant.getId(), SUCCESSFUL, null);
        } catch (Exception e) {
            // Nothing is rethrown after the FAILED event, so callers see a tenant's failure only
            // through the callback or the debug log.
            executeCallbackIfNeeded(onMigrationFinish, tenant.getId(), FAILED, e);
        } finally {
            tenantContextService.clearTenantContext();
        }
    }

    /**
     * tenantId is null in single-tenant mode; with a null callback, only the debug line is
     * written.
     */
    private static void executeCallbackIfNeeded(Consumer<MigrationFinishedEvent> onMigrationFinish,
                                                @Nullable String tenantId,
                                                MigrationStatus migrationStatus,
                                                @Nullable Exception e) {
        log.debug("Migration {} for tenant: {}", migrationStatus.name(), tenantId);
        if (onMigrationFinish != null) {
            onMigrationFinish.accept(new MigrationFinishedEvent(tenantId, migrationStatus, e));
        }
    }

    /**
     * The bootstrap script and baseline run first, so migrationNeeded then counts only versions
     * above the baseline. Privileges are checked only when something is pending, and migrate is
     * called in every case.
     */
    private void initSingleTenantSchema(Flyway flyway,
                                        String sql,
                                        boolean checkPermissions,
                                        String tableNameToCheckBeforeDbInit) {
        if (sql != null) {
            initDbSchema(flyway, sql, tableNameToCheckBeforeDbInit);
        }
        if (migrationNeeded(flyway)) {
            verifyDBPermissions(checkPermissions);
        }
        flyway.migrate();
    }

    /**
     * When a check-table name is given and that table exists, the schema counts as pre-existing
     * and is baselined at version 1, but only if Flyway has no applied history. Otherwise the
     * script is executed and Flyway is baselined at the newest known version, so a null or blank
     * table name always runs the script. SQL and IO errors become IllegalStateException.
     */
    private void initDbSchema(Flyway flyway, String sql, String tableNameToCheckBeforeDbInit) {
        try (Connection con = dataSource.getConnection()) {
            printConnectionInfo(con.getMetaData());
            if (!isBlank(tableNameToCheckBeforeDbInit) &&
                    DbUtils.tableExists(con.getMetaData(), dbType, tableNameToCheckBeforeDbInit)) {
                if (flyway.getConfiguration().getSchemas().length == 1) {
                    log.trace("{} schema exists for tenant - {}.",
                        service, flyway.getConfiguration().getSchemas());
                } else {
                    log.trace("{} schema exists", service);
                }

                // The schema already exists; baseline only if flyway has no applied migrations yet.
                if (flyway.info().applied().length == 0) {
                    // Example: with V1 to V3 known and none applied, a baseline at 1 leaves V2 and
                    // V3 pending for migrate.
                    setFlywayBaseline(flyway, MigrationVersion.fromVersion("1"));
                }
            } else {
                if (flyway.getConfiguration().getSchemas().length == 1) {
                    log.debug("Creating database schema for tenant - {}", flyway.getConfiguration().getSchemas());
                } else {
                    log.info("Creating database schema");
                }

                // sql is non-null here because initSingleTenantSchema calls this method only with
                // a non-null script.
                DbUtils.executeSqlStream(con, new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8)));

                // The freshly created schema is up to date, so baseline at the latest known version.
                setFlywayBaselineToLatestSchemaVersion(flyway);
            }
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("Could not initialize database: " + e.getMessage(), e);
        }
    }

    /**
     * True when Flyway reports any pending migration.
     */
    private boolean migrationNeeded(Flyway flyway) {
        return (flyway.info().pending().length != 0);
    }

    /**
     * Opens its own connection. A false answer from the verifier and an SQLException both end in
     * IllegalStateException, which stops the run before migrate.
     */
    private void verifyDBPermissions(boolean checkPermissions) {
        if (! checkPermissions) {
            return;
        }
        try (Connection con = dataSource.getConnection()) {
            if (!DBPrivilegesVerifierFactory.createDBPrivilegesVerifier(dbType).isSufficientPrivileges(con, service)) {
                log.error("Insufficient DB privileges found!. Not starting migration.");
                throw new IllegalStateException("Insufficient DB privileges found!");
            }
        } catch (SQLException e) {
            log.error("Error while verifying DB privileges. Not starting migration.");
            throw new IllegalStateException("Error while verifying DB privileges", e);
        }
    }

    private void printConnectionInfo(DatabaseMetaData dbMetadata) throws SQLException {
        log.debug("Database: {} {}. Driver: {} {}", dbMetadata.getDatabaseProductName(),
                dbMetadata.getDatabaseProductVersion(), dbMetadata.getDriverName(), dbMetadata.getDriverVersion());
    }

    /**
     * Example: with V1, V2, V3 and one repeatable script, the versions are 1, 2, 3 plus a
     * filtered-out null. The baseline becomes 3, so no versioned migration stays pending.
     */
    private void setFlywayBaselineToLatestSchemaVersion(Flyway flyway) {
        // Repeatable migrations have no version. With no versioned migration this throws.
        MigrationVersion latestVersion = Arrays.stream(flyway.info().all()).map(MigrationInfo::getVersion)
                .filter(Objects::nonNull).max(Comparator.naturalOrder()).orElseThrow();
        setFlywayBaseline(flyway, latestVersion);
    }

    /**
     * Casts the configuration to ClassicConfiguration, so a Flyway built with another
     * configuration type fails with ClassCastException before baseline is called.
     */
    private void setFlywayBaseline(Flyway flyway, MigrationVersion latestVersion) {

        if (flyway.getConfiguration().getSchemas().length == 1) {
            log.debug("Setting schema baseline to version - {}, for schema: {}",
                latestVersion, flyway.getConfiguration().getSchemas());
        } else {
            log.info("Setting existing schema baseline to version: 1");
        }
        ClassicConfiguration config = ((ClassicConfiguration) flyway.getConfiguration());
        config.setBaselineVersion(latestVersion);
        config.setBaselineDescription("Initial schema");
        flyway.baseline(); // Set the baseline without running any sql.
    }
}
