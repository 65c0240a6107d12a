/*
 * Integration tests that run MigrationUtil.initSchemas and then read database metadata to check
 * which tables the migrations created. Single-tenant tests pass null for the cluster and container
 * to MigrationUtilTestHelper.initAll and check the returned data source directly. Multi-tenant
 * tests start a one-node etcd cluster and a PostgreSQL container, register tenants in etcd, and
 * call initSchemas. They then check each tenant's tables through the shared data source after
 * switching the tenant context. Where a MigrationFinishedEvent consumer is configured, a
 * CountDownLatch gives the asynchronous migrations a bounded wait before the table checks run.
 */
package org.jalrenor.storage.util.migration;

import com.jalrenor.commons.multitenantinfra.context.TenantContextService;

import io.etcd.jetcd.Client;
import io.etcd.jetcd.launcher.EtcdCluster;
import io.etcd.jetcd.test.EtcdClusterExtension;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.util.DbUtils;
import org.jalrenor.storage.util.TenantAwareTestUtil;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.testcontainers.containers.PostgreSQLContainer;
import org.testcontainers.shaded.org.awaitility.Awaitility;

class MigrationUtilITest {

    /**
     * Passed to MigrationUtil as the service name and to the builder as the table name checked
     * before database init. Tenants are registered in etcd under this name.
     */
    private static final String serviceName = "test";
    /**
     * The container is created with this database name, and each tenant's JDBC URL is made by
     * replacing its first occurrence with the tenant id.
     */
    private static final String PLACEHOLDER_DB_NAME = "placeholder";


    @Test
    void testInitDbSetBaselineOnMigrateSingleTenant() throws Exception {
        // Both the cluster and the container are null, so no etcd or tenant setup runs. The fourth
        // initAll argument is true only in the tests whose names mention baseline-on-migrate.
        final MigrationUtilTestHelper.Data data = MigrationUtilTestHelper.initAll(null, null, false, true, serviceName);
        MigrationUtil migrationUtil = MigrationUtilTestHelper.getMigrationUtil(data);
        final MigrationConfiguration migrationConfiguration = MigrationConfiguration.builder()
                .dbPermissionCheckRequired(true).numberOfParallelMigrations(1).tableNameToCheckBeforeDbInit(serviceName).build();

        // Runs synchronously here; the metadata check right after it does not wait or poll.
        migrationUtil.initSchemas(migrationConfiguration);

        try (Connection con = data.dataSource().getConnection()) {
            DatabaseMetaData metaData = con.getMetaData();
            Assertions.assertTrue(DbUtils.tableExists(metaData, data.dbType(), "access_users"));
        }
    }

    @Test
    void testInitDbSingleTenant() throws Exception {
        // Same setup and assertion as the baseline test, except the fourth initAll argument is
        // false. This shows access_users is created in both modes.
        final MigrationUtilTestHelper.Data data = MigrationUtilTestHelper.initAll(null, null, false, false, serviceName);
        MigrationUtil migrationUtil = MigrationUtilTestHelper.getMigrationUtil(data);
        final MigrationConfiguration migrationConfiguration = MigrationConfiguration.builder()
                .dbPermissionCheckRequired(true).numberOfParallelMigrations(1).tableNameToCheckBeforeDbInit(serviceName).build();

        migrationUtil.initSchemas(migrationConfiguration);

        try (Connection con = data.dataSource().getConnection()) {
            DatabaseMetaData metaData = con.getMetaData();
            Assertions.assertTrue(DbUtils.tableExists(metaData, data.dbType(), "access_users"));
        }
    }

    @Test
    void testInitDbSingleTenantWithSqlFirst() throws Exception {
        final MigrationUtilTestHelper.Data data = MigrationUtilTestHelper.initAll(null, null, false, false, serviceName);
        MigrationUtil migrationUtil = MigrationUtilTestHelper.getMigrationUtil(data);
        // Adds the sql option on top of the usual settings. The test asserts only that the users
        // table it defines exists, not access_users.
        final MigrationConfiguration migrationConfiguration = MigrationConfiguration.builder().dbPermissionCheckRequired(true)
                .sql("""
                        CREATE TABLE users
                        (
                            username      VARCHAR(15) NOT NULL
                        );""").numberOfParallelMigrations(1).tableNameToCheckBeforeDbInit(serviceName).build();

        migrationUtil.initSchemas(migrationConfiguration);

        try (Connection con = data.dataSource().getConnection()) {
            DatabaseMetaData metaData = con.getMetaData();
            Assertions.assertTrue(DbUtils.tableExists(metaData, data.dbType(), "users"));
        }
    }

    @Test
    void testInitDbSingleTenantWithSqlFirstAndRepeatableMigration() throws Exception {
        final MigrationUtilTestHelper.Data data = MigrationUtilTestHelper.initAll(null, null, false, false, serviceName);
        // Flyway lists the repeatable migration, which has no version, after V1 and V2.
        Supplier<Flyway> flywayFactory = () -> Flyway.configure().dataSource(data.dataSource()).table("schema_version")
                .locations("classpath:db/repeatable").load();
        MigrationUtil migrationUtil = new MigrationUtil(data.multiTenantConfiguration(), data.tenantRegistryService(),
                data.tenantContextService(), flywayFactory, serviceName, data.dataSource(), data.dbType());

        // No permission check or parallel-migration count is set here, unlike the other tests, so
        // the builder's defaults apply for those options.
        migrationUtil.initSchemas(MigrationConfiguration.builder().sql("CREATE TABLE frogs (id INT NOT NULL, name VARCHAR(15));")
                .tableNameToCheckBeforeDbInit(serviceName).build());

        // A fresh Flyway from the same factory reads the history table that initSchemas wrote. The
        // current applied version must be "2", so the repeatable script did not become the current
        // version.
        Assertions.assertEquals("2", flywayFactory.get().info().current().getVersion().getVersion());
    }

    @Test
    void testInitDbSetBaselineOnMigrate() throws Exception {
        EtcdClusterExtension cluster = EtcdClusterExtension.builder().withNodes(1).build();
        // The extension is built by hand rather than registered with JUnit, so restart() is called
        // to bring the one-node cluster up before cluster() and the client are used.
        cluster.restart();
        try (
                PostgreSQLContainer postgreSQLContainer = TenantAwareTestUtil.newPostgresInstance(PLACEHOLDER_DB_NAME)
        ) {
            // The init script must be set before start() so it runs when the container first
            // boots.
            postgreSQLContainer.withInitScript("./init.sql");
            postgreSQLContainer.start();
            try (EtcdCluster etcdCluster = cluster.cluster();
                     Client testClient = TenantAwareTestUtil.clientWithUserAndPass(etcdCluster)) {
                // Both the cluster and the container are passed, and the third argument is true,
                // as in every multi-tenant test here.
                final MigrationUtilTestHelper.Data data = MigrationUtilTestHelper.initAll(cluster, postgreSQLContainer, true, true, serviceName);
                MigrationUtil migrationUtil = MigrationUtilTestHelper.getMigrationUtil(data);
                final var migrationConfiguration = MigrationConfiguration.builder()
                        .dbPermissionCheckRequired(true).numberOfParallelMigrations(1).tableNameToCheckBeforeDbInit(serviceName).build();

                // Tenants are registered after initAll and getMigrationUtil but before
                // initSchemas. They are therefore already present in etcd when migrations start.
                TenantAwareTestUtil.setUpEtcdContainerWithUserAndPass(testClient, serviceName, "tenant1",
                        postgreSQLContainer.getJdbcUrl().replaceFirst(PLACEHOLDER_DB_NAME, "tenant1"), "tenant1", "tenant1");
                TenantAwareTestUtil.setUpEtcdContainerWithUserAndPass(testClient, serviceName, "tenant2",
                        postgreSQLContainer.getJdbcUrl().replaceFirst(PLACEHOLDER_DB_NAME, "tenant2"), "tenant2", "tenant2");
                // No finish-event consumer is configured in this test. Waiting for the migrations
                // relies only on the five-second poll inside assertTablesExist.
                migrationUtil.initSchemas(migrationConfiguration);
                // The true flag requires access_users to exist for each tenant. The sql-first
                // tests below pass false instead.
                assertTablesExist("tenant1", true, data.tenantContextService(), data.dataSource(), data.dbType());
                assertTablesExist("tenant2", true, data.tenantContextService(), data.dataSource(), data.dbType());
            }
        }
    }

    @Test
    void testInitDbSetBaselineOnMigrateParallel() throws Exception {
        EtcdClusterExtension cluster = EtcdClusterExtension.builder().withNodes(1).build();
        cluster.restart();
        try (
                PostgreSQLContainer postgreSQLContainer = TenantAwareTestUtil.newPostgresInstance(PLACEHOLDER_DB_NAME)
        ) {
            postgreSQLContainer.withInitScript("./init.sql");
            postgreSQLContainer.start();
            try (EtcdCluster etcdCluster = cluster.cluster();
                     Client testClient = TenantAwareTestUtil.clientWithUserAndPass(etcdCluster)) {
                final MigrationUtilTestHelper.Data data = MigrationUtilTestHelper.initAll(cluster, postgreSQLContainer, true, true, serviceName);
                MigrationUtil migrationUtil = MigrationUtilTestHelper.getMigrationUtil(data);
                // The latch counts down once per MigrationFinishedEvent, but five tenants are
                // registered. await returns once any two migrations finish, or after one second.
                CountDownLatch latch = new CountDownLatch(2);

                Consumer<MigrationFinishedEvent> eventConsumer = migrationFinishedEvent -> latch.countDown();
                final var migrationConfiguration = MigrationConfiguration.builder().dbPermissionCheckRequired(true)
                        .onMigrationFinish(eventConsumer).numberOfParallelMigrations(10).tableNameToCheckBeforeDbInit(serviceName).build();

                TenantAwareTestUtil.setUpEtcdContainerWithUserAndPass(testClient, serviceName, "tenant1",
                        postgreSQLContainer.getJdbcUrl().replaceFirst(PLACEHOLDER_DB_NAME, "tenant1"), "tenant1", "tenant1");
                TenantAwareTestUtil.setUpEtcdContainerWithUserAndPass(testClient, serviceName, "tenant2",
                        postgreSQLContainer.getJdbcUrl().replaceFirst(PLACEHOLDER_DB_NAME, "tenant2"), "tenant2", "tenant2");
                TenantAwareTestUtil.setUpEtcdContainerWithUserAndPass(testClient, serviceName, "tenant3",
                        postgreSQLContainer.getJdbcUrl().replaceFirst(PLACEHOLDER_DB_NAME, "tenant3"), "tenant3", "tenant3");
                TenantAwareTestUtil.setUpEtcdContainerWithUserAndPass(testClient, serviceName, "tenant4",
                        postgreSQLContainer.getJdbcUrl().replaceFirst(PLACEHOLDER_DB_NAME, "tenant4"), "tenant4", "tenant4");
                TenantAwareTestUtil.setUpEtcdContainerWithUserAndPass(testClient, serviceName, "tenant5",
                        postgreSQLContainer.getJdbcUrl().replaceFirst(PLACEHOLDER_DB_NAME, "tenant5"), "tenant5", "tenant5");
                migrationUtil.initSchemas(migrationConfiguration);
                // The boolean from await is not checked, so a timeout does not fail the test. The
                // later schema_version poll, up to five seconds per tenant, still gives slower
                // migrations time to finish.
                latch.await(1, TimeUnit.SECONDS);
                assertTablesExist("tenant1", true, data.tenantContextService(), data.dataSource(), data.dbType());
                assertTablesExist("tenant2", true, data.tenantContextService(), data.dataSource(), data.dbType());
                assertTablesExist("tenant3", true, data.tenantContextService(), data.dataSource(), data.dbType());
                assertTablesExist("tenant4", true, data.tenantContextService(), data.dataSource(), data.dbType());
                assertTablesExist("tenant5", true, data.tenantContextService(), data.dataSource(), data.dbType());
            }
        }
    }


    @Test
    void testInitDbWithSqlFirst() throws Exception {
        EtcdClusterExtension cluster = EtcdClusterExtension.builder().withNodes(1).build();
        cluster.restart();
        try (
                PostgreSQLContainer postgreSQLContainer = TenantAwareTestUtil.newPostgresInstance(PLACEHOLDER_DB_NAME)
        ) {
            postgreSQLContainer.withInitScript("./init.sql");
            postgreSQLContainer.start();
            try (EtcdCluster etcdCluster = cluster.cluster();
                     Client testClient = TenantAwareTestUtil.clientWithUserAndPass(etcdCluster)) {
                // The fourth initAll argument is false here, and the tenants are then expected to
                // have schema_version but no access_users table.
                final MigrationUtilTestHelper.Data data = MigrationUtilTestHelper.initAll(cluster, postgreSQLContainer, true, false, serviceName);
                MigrationUtil migrationUtil = MigrationUtilTestHelper.getMigrationUtil(data);
                CountDownLatch latch = new CountDownLatch(2);

                Consumer<MigrationFinishedEvent> eventConsumer = migrationFinishedEvent -> latch.countDown();
                final var migrationConfiguration = MigrationConfiguration.builder().dbPermissionCheckRequired(true)
                        .sql("""
                                CREATE TABLE users
                                (
                                    username      VARCHAR(15) NOT NULL
                                );""")
                        .onMigrationFinish(eventConsumer).numberOfParallelMigrations(1).tableNameToCheckBeforeDbInit(serviceName).build();

                TenantAwareTestUtil.setUpEtcdContainerWithUserAndPass(testClient, serviceName, "tenant1",
                        postgreSQLContainer.getJdbcUrl().replaceFirst(PLACEHOLDER_DB_NAME, "tenant1"), "tenant1", "tenant1");
                TenantAwareTestUtil.setUpEtcdContainerWithUserAndPass(testClient, serviceName, "tenant2",
                        postgreSQLContainer.getJdbcUrl().replaceFirst(PLACEHOLDER_DB_NAME, "tenant2"), "tenant2", "tenant2");
                migrationUtil.initSchemas(migrationConfiguration);
                latch.await(1, TimeUnit.SECONDS);
                // False means access_users must be absent for the tenant, in contrast to the
                // baseline tests.
                assertTablesExist("tenant1", false, data.tenantContextService(), data.dataSource(), data.dbType());
                assertTablesExist("tenant2", false, data.tenantContextService(), data.dataSource(), data.dbType());
            }
        }
    }


    @Test
    void testInitDbWithSqlFirstParallel() throws Exception {
        EtcdClusterExtension cluster = EtcdClusterExtension.builder().withNodes(1).build();
        cluster.restart();
        try (
                PostgreSQLContainer postgreSQLContainer = TenantAwareTestUtil.newPostgresInstance(PLACEHOLDER_DB_NAME)
        ) {
            postgreSQLContainer.withInitScript("./init.sql");
            postgreSQLContainer.start();
            try (EtcdCluster etcdCluster = cluster.cluster();
                     Client testClient = TenantAwareTestUtil.clientWithUserAndPass(etcdCluster)) {
                final MigrationUtilTestHelper.Data data = MigrationUtilTestHelper.initAll(cluster, postgreSQLContainer, true, false, serviceName);
                MigrationUtil migrationUtil = MigrationUtilTestHelper.getMigrationUtil(data);
                CountDownLatch latch = new CountDownLatch(2);

                Consumer<MigrationFinishedEvent> eventConsumer = migrationFinishedEvent -> latch.countDown();
                final var migrationConfiguration = MigrationConfiguration.builder().dbPermissionCheckRequired(true)
                        .sql("""
                                CREATE TABLE users
                                (
                                    username      VARCHAR(15) NOT NULL
                                );""")
                        .onMigrationFinish(eventConsumer).numberOfParallelMigrations(10).tableNameToCheckBeforeDbInit(serviceName).build();

                TenantAwareTestUtil.setUpEtcdContainerWithUserAndPass(testClient, serviceName, "tenant1",
                        postgreSQLContainer.getJdbcUrl().replaceFirst(PLACEHOLDER_DB_NAME, "tenant1"), "tenant1", "tenant1");
                TenantAwareTestUtil.setUpEtcdContainerWithUserAndPass(testClient, serviceName, "tenant2",
                        postgreSQLContainer.getJdbcUrl().replaceFirst(PLACEHOLDER_DB_NAME, "tenant2"), "tenant2", "tenant2");
                migrationUtil.initSchemas(migrationConfiguration);
                // As elsewhere, the await result is ignored, so the per-tenant schema_version poll
                // is what ensures each migration is complete.
                latch.await(2, TimeUnit.SECONDS);
                assertTablesExist("tenant1", false, data.tenantContextService(), data.dataSource(), data.dbType());
                assertTablesExist("tenant2", false, data.tenantContextService(), data.dataSource(), data.dbType());
            }
        }
    }

    @Test
    void testInitDbOnTenantAdded() throws Exception {
        EtcdClusterExtension cluster = EtcdClusterExtension.builder().withNodes(1).build();
        cluster.restart();
        try (
                PostgreSQLContainer postgreSQLContainer = TenantAwareTestUtil.newPostgresInstance(PLACEHOLDER_DB_NAME)
        ) {
            postgreSQLContainer.withInitScript("./init.sql");
            postgreSQLContainer.start();
            try (EtcdCluster etcdCluster = cluster.cluster();
                     Client testClient = TenantAwareTestUtil.clientWithUserAndPass(etcdCluster)) {
                final MigrationUtilTestHelper.Data data = MigrationUtilTestHelper.initAll(cluster, postgreSQLContainer, true, false, serviceName);
                MigrationUtil migrationUtil = MigrationUtilTestHelper.getMigrationUtil(data);
                // One tenant is expected, so a single finish event releases the wait.
                CountDownLatch latch = new CountDownLatch(1);
                Consumer<MigrationFinishedEvent> eventConsumer = migrationFinishedEvent -> latch.countDown();
                final var migrationConfiguration = MigrationConfiguration.builder().dbPermissionCheckRequired(true)
                        .sql("""
                                CREATE TABLE users
                                (
                                    username      VARCHAR(15) NOT NULL
                                );""")
                        .onMigrationFinish(eventConsumer).numberOfParallelMigrations(10).tableNameToCheckBeforeDbInit(serviceName).build();
                // No tenant exists in etcd yet when initSchemas returns, so no tenant migration
                // can have finished at this point.
                migrationUtil.initSchemas(migrationConfiguration);
                // The tenant is registered only after initSchemas, so its migration is triggered by the tenant-added event
                TenantAwareTestUtil.setUpEtcdContainerWithUserAndPass(testClient, serviceName, "tenant1",
                        postgreSQLContainer.getJdbcUrl().replaceFirst(PLACEHOLDER_DB_NAME, "tenant1"), "tenant1", "tenant1");
                // Five seconds, longer than the other waits, because the migration starts only
                // after etcd reports the new tenant.
                latch.await(5, TimeUnit.SECONDS);
                assertTablesExist("tenant1", false, data.tenantContextService(), data.dataSource(), data.dbType());
            }
        }
    }

    /**
     * Checks one tenant's tables through the shared data source by first switching the tenant
     * context to that tenant. The tenant context is then left set when the method returns.
     */
    private static void assertTablesExist(String tenantId, boolean shouldAccessUsersExist, TenantContextService tenantContextService,
                                          DataSource dataSource, DbType dbType) throws SQLException {
        // Must happen before getConnection so the connection, and therefore the metadata, belong
        // to this tenant's database.
        tenantContextService.setTenantContext(TenantAwareTestUtil.getTenantContext(tenantId));
        try (Connection con = dataSource.getConnection()) {
            DatabaseMetaData metaData = con.getMetaData();
            // Polls for up to five seconds until schema_version appears. This covers migrations
            // that run asynchronously or whose finish events were not waited for.
            Awaitility.await().atMost(Duration.ofSeconds(5)).untilAsserted(() ->
                    Assertions.assertTrue(DbUtils.tableExists(metaData, dbType, "schema_version")));
            // Runs only once schema_version exists, so it checks a migrated schema. For example, a
            // tenant with access_users present passes when the flag is true and fails when it is
            // false.
            Assertions.assertEquals(DbUtils.tableExists(metaData, dbType, "access_users"), shouldAccessUsersExist);
        }
    }

}
