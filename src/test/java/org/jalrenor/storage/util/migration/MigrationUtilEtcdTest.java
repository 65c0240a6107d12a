/*
 * Runs MigrationUtil.initSchemas for a service whose tenants are registered in the local etcd,
 * each with its own PostgreSQL database. It checks two things: the events passed to
 * onMigrationFinish, and the Flyway tables found in each tenant's database. Two tenants exist
 * before initSchemas. A third one is added afterwards and must be migrated through the registry's
 * notification.
 */
package org.jalrenor.storage.util.migration;

import io.etcd.jetcd.Client;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.jalrenor.storage.DbType;
import org.jalrenor.storage.util.DbUtils;
import org.jalrenor.storage.util.LocalServers;
import org.jalrenor.storage.util.TenantAwareTestUtil;
import org.junit.jupiter.api.Test;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Multi-tenant: every tenant's database is migrated, and so is a tenant added afterwards.
 */
class MigrationUtilEtcdTest {

    /**
     * Used as the etcd key segment for the tenants' database settings and as the table name
     * checked before database init.
     */
    private static final String SERVICE = "migrating";

    @Test
    void migratesEveryTenant() throws Exception {
        String endpoint = LocalServers.etcdEndpoint();
        // Events can arrive from migration threads and from the registry's event thread while the
        // test reads the list, so it needs a thread-safe list.
        List<MigrationFinishedEvent> events = new CopyOnWriteArrayList<>();
        MigrationConfiguration configuration = MigrationConfiguration.builder().dbPermissionCheckRequired(true)
                .numberOfParallelMigrations(2).tableNameToCheckBeforeDbInit(SERVICE).onMigrationFinish(events::add).build();
        try (Client etcd = Client.builder().endpoints(endpoint).build()) {
            // These tenants exist in etcd before initSchemas runs, so they are part of the first
            // migration pass.
            for (String tenant : List.of("migrate_one", "migrate_two")) {
                TenantAwareTestUtil.setUpEtcdContainerWithUserAndPass(etcd, SERVICE, tenant,
                        LocalServers.createDatabase(tenant), tenant, tenant);
            }
            // The registry starts watching after the first tenants exist, so only the later tenant comes as an event.
            MigrationUtilTestHelper.Data data = MigrationUtilTestHelper.initMultiTenant(endpoint, false, SERVICE);
            MigrationUtilTestHelper.getMigrationUtil(data).initSchemas(configuration);
            // The count is checked right after initSchemas returns, so that call must finish both
            // first migrations before returning.
            assertEquals(2, events.size());
            // The assertion message is the event's exception, so a failed migration reports its
            // cause.
            events.forEach(event -> assertEquals(MigrationStatus.SUCCESSFUL, event.status(), String.valueOf(event.exception())));
            assertMigrated("migrate_one");
            assertMigrated("migrate_two");

            TenantAwareTestUtil.setUpEtcdContainerWithUserAndPass(etcd, SERVICE, "migrate_three",
                    LocalServers.createDatabase("migrate_three"), "migrate_three", "migrate_three");
            // The late tenant is migrated asynchronously, so the test polls for up to 20 seconds
            // until exactly one more event has arrived.
            await().atMost(20, TimeUnit.SECONDS).until(() -> events.size() == 3);
            // The list keeps insertion order, so index 2 is the third event.
            assertEquals("migrate_three", events.get(2).tenantId());
            assertEquals(MigrationStatus.SUCCESSFUL, events.get(2).status());
            assertMigrated("migrate_three");
        }
    }

    private static void assertMigrated(String tenant) throws Exception {
        String url;
        try (Connection admin = LocalServers.adminConnection()) {
            url = admin.getMetaData().getURL().replaceFirst("/[^/?]*(\\?|$)", "/" + tenant + "$1");
        }
        // Logs in as the tenant's own role, whose password equals its name.
        try (Connection con = DriverManager.getConnection(url, tenant, tenant)) {
            // schema_version is the Flyway history table named in MigrationUtilTestHelper, so its
            // presence shows Flyway ran on this tenant's database.
            assertTrue(DbUtils.tableExists(con.getMetaData(), DbType.POSTGRESQL, "access_users"));
            assertTrue(DbUtils.tableExists(con.getMetaData(), DbType.POSTGRESQL, "schema_version"));
        }
    }
}
