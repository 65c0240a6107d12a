/*
 * Assembles the constructor arguments of MigrationUtil into a Data record and builds the
 * MigrationUtil from it. In multi-tenant mode a TenantRegistryService reads tenants from etcd, and
 * a TenantAwareDataSource picks each connection's database from the thread's tenant context. In
 * single-tenant mode the configuration has no multi-tenancy settings and the data source is a
 * Derby database from TestInfra. In both modes the Flyway supplier configures Flyway on that same
 * DataSource.
 */
package org.jalrenor.storage.util.migration;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfigurationImpl;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.sysconf.TenantAwareSysconfig;

import io.etcd.jetcd.test.EtcdClusterExtension;

import java.util.function.Supplier;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.jalrenor.storage.DataSourceFactory;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.multitenant.TenantAwareDataSource;
import org.jalrenor.storage.test.TestInfra;
import org.jalrenor.storage.util.TenantAwareTestUtil;
import org.testcontainers.containers.PostgreSQLContainer;

import static com.jalrenor.commons.multitenantinfra.registry.TenantRegistryUtils.getDatabaseMandatoryKeys;

/**
 * Builds what MigrationUtil needs: multi-tenant on PostgreSQL databases registered in etcd, or single-tenant on
 * an isolated Derby database. Flyway runs classpath:db/migration with history table schema_version.
 */
public final class MigrationUtilTestHelper {

    /**
     * The components are in the order MigrationUtil's constructor takes them, which
     * getMigrationUtil relies on when unpacking.
     */
    public record Data(MultiTenantConfiguration multiTenantConfiguration, TenantRegistryService tenantRegistryService,
                       TenantContextService tenantContextService, Supplier<Flyway> flywayFactory, String service,
                       DataSource dataSource, DbType dbType) {
    }

    private MigrationUtilTestHelper() {
    }

    public static Data initAll(EtcdClusterExtension cluster, PostgreSQLContainer<?> postgres, boolean multiTenant,
            boolean baselineOnMigrate, String service) throws Exception {
        // The multi-tenant path uses only the cluster's first client endpoint; the single-tenant
        // path uses neither the cluster nor the container.
        if (multiTenant) {
            return initMultiTenant(cluster.clientEndpoints().get(0).toString(), baselineOnMigrate, service);
        }
        TenantContextService tenantContextService = new TenantContextService();
        // No multi-tenancy settings are mocked, so shared.multitenancy.enabled is absent from this
        // configuration.
        MultiTenantConfiguration configuration = new MultiTenantConfigurationImpl(
                TenantAwareTestUtil.configBuilder().withMockEnvVars(java.util.Map.of()).build(), service);
        DataSource dataSource = TestInfra.prepare(MigrationUtilTestHelper.class, "").getDataSource();
        // A registry is still built from that configuration, so MigrationUtil always receives one,
        // with the Derby data source and DbType.DERBY.
        return new Data(configuration, new TenantRegistryService(configuration, service, getDatabaseMandatoryKeys(service)),
                tenantContextService, flywayFactory(dataSource, baselineOnMigrate), service, dataSource, DbType.DERBY);
    }

    public static Data initMultiTenant(String etcdEndpoint, boolean baselineOnMigrate, String service) {
        // One instance goes into the configuration, the data source and the Data record, so a
        // tenant set on it for a thread picks the database the data source connects to on that
        // thread.
        TenantContextService tenantContextService = new TenantContextService();
        TenantAwareSysconfig sysConfig = TenantAwareTestUtil.multiTenantSysConfig(etcdEndpoint, tenantContextService);
        MultiTenantConfiguration configuration = new MultiTenantConfigurationImpl(sysConfig, service);
        TenantRegistryService registry = new TenantRegistryService(configuration, service, getDatabaseMandatoryKeys(service));
        // The factory builds a separate pool from each tenant's DbProperties.
        DataSource dataSource = new TenantAwareDataSource(sysConfig, tenantContextService, registry, service,
                dbProps -> new DataSourceFactory().createDataSource(dbProps));
        return new Data(configuration, registry, tenantContextService, flywayFactory(dataSource, baselineOnMigrate),
                service, dataSource, DbType.POSTGRESQL);
    }

    public static MigrationUtil getMigrationUtil(Data data) {
        return new MigrationUtil(data.multiTenantConfiguration(), data.tenantRegistryService(),
                data.tenantContextService(), data.flywayFactory(), data.service(), data.dataSource(), data.dbType());
    }

    /**
     * Each get() configures a new Flyway over the same DataSource; with the tenant-aware source,
     * the database it migrates depends on the tenant set on the calling thread.
     */
    private static Supplier<Flyway> flywayFactory(DataSource dataSource, boolean baselineOnMigrate) {
        // With baselineOnMigrate, Flyway baselines a non-empty schema that has no history table
        // instead of failing; schema_version is the history table that the tests look for.
        return () -> Flyway.configure()
                .dataSource(dataSource)
                .table("schema_version")
                .locations("classpath:db/migration")
                .baselineOnMigrate(baselineOnMigrate)
                .load();
    }
}
