/*
 * Tests how DataSourceFactory picks a connection pool from configuration and how it wraps the
 * result. Each test builds a SysConfig from a home folder plus a YAML file or mocked environment
 * variables, wraps it in TestInfraDbProperties, and creates a regular source and a unique-ids
 * source. isWrapperFor then shows the pool underneath: Hikari by default or for an unknown pool
 * name, Tomcat JDBC or RDS IAM when configured, and a metrics layer over Hikari. The tenant-aware
 * case builds TenantAwareDataSource directly around the factory.
 */
package org.jalrenor.storage;

import com.google.common.collect.ImmutableMap;
import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfigurationImpl;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.sysconf.TenantAwareSysconfig;
import com.jalrenor.sysconf.SysConfig;

import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import org.jalrenor.common.ResourceUtils;
import org.jalrenor.storage.metric.MetricsDataSource;
import org.jalrenor.storage.multitenant.TenantAwareDataSource;
import org.jalrenor.storage.test.TestInfraDbProperties;
import org.jalrenor.storage.util.TenantAwareTestUtil;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class DataSourceFactoryTest {

    /**
     * Passed to MultiTenantConfigurationImpl, TenantRegistryService and TenantAwareDataSource in
     * the tenant-aware test.
     */
    private static final String serviceName = "shared";

    @Test
    void createDefaultDataSource() throws SQLException {
        SysConfig sysConfig = new SysConfig.Builder().withHome("test").build();
        DbProperties dbProps = new TestInfraDbProperties(sysConfig, "test/db", "test/derby.log");
        JFrogDataSource ds = new DataSourceFactory().createDataSource(dbProps);
        // The factory returns a java.lang.reflect.Proxy, not the pool class itself, so the pool
        // type can only be checked through isWrapperFor.
        assertTrue(Proxy.isProxyClass(ds.getClass()));
        assertTrue(ds.isWrapperFor(HikariJDBCDataSource.class));
        JFrogDataSource uds = new DataSourceFactory().createUniqueIdsDataSource(dbProps);
        assertTrue(Proxy.isProxyClass(uds.getClass()));
        assertTrue(uds.isWrapperFor(HikariJDBCDataSource.class));
    }

    @Test
    void createRdsIamDataSource() throws SQLException {
        SysConfig sysConfig = new SysConfig.Builder().withHome("test").withSystemYaml(
                ResourceUtils.getResource("/props/withHikariRdsPool.yaml")).build();
        DbProperties dbProps = new TestInfraDbProperties(sysConfig, "test/db", "test/derby.log");
        // These are JVM-wide system properties set before either source is created, so they stay
        // visible to any test that runs after this one.
        System.setProperty("aws.accessKeyId", "cool-key");
        System.setProperty("aws.secretAccessKey", "cool-secret");
        System.setProperty("aws.region", "region");
        JFrogDataSource ds = new DataSourceFactory().createDataSource(dbProps);
        assertTrue(Proxy.isProxyClass(ds.getClass()));
        assertTrue(ds.isWrapperFor(RDSIAMDataSource.class));
        JFrogDataSource uds = new DataSourceFactory().createUniqueIdsDataSource(dbProps);
        assertTrue(Proxy.isProxyClass(uds.getClass()));
        assertTrue(uds.isWrapperFor(RDSIAMDataSource.class));
    }

    @Test
    @SneakyThrows
    void createDefaultTenantAwareDataSource() {
        TenantContextService tenantContextService = new TenantContextService();
        TenantAwareSysconfig sysConfig = TenantAwareTestUtil.tenantAwareConfigBuilder()
                .withTenantContextService(tenantContextService)
                .build();
        MultiTenantConfiguration multiTenantConfiguration =
                new MultiTenantConfigurationImpl(sysConfig, serviceName);
        TenantRegistryService tenantRegistryService = new TenantRegistryService(multiTenantConfiguration, serviceName, Set.of());

        // The lambda is the callback TenantAwareDataSource is given to turn DbProperties into a
        // data source through the factory. There is no proxy check because this object is
        // constructed directly, not returned by DataSourceFactory.
        JFrogDataSource ds = new TenantAwareDataSource(sysConfig, tenantContextService, tenantRegistryService, serviceName, dbprops ->
                new DataSourceFactory().createDataSource(dbprops));
        assertTrue(ds.isWrapperFor(TenantAwareDataSource.class));
        // Built the same way as ds; unlike the other tests, the second source here does not come
        // from createUniqueIdsDataSource.
        JFrogDataSource uds = new TenantAwareDataSource(sysConfig, tenantContextService, tenantRegistryService, serviceName, dbprops ->
                new DataSourceFactory().createDataSource(dbprops));
        assertTrue(uds.isWrapperFor(TenantAwareDataSource.class));
    }

    @Test
    void createSourceTomcatConfigured() throws SQLException {
        SysConfig sysConfig = new SysConfig.Builder().withHome("test").withSystemYaml(
                ResourceUtils.getResource("/props/pooltype.yaml")).build();
        DbProperties dbProps = new TestInfraDbProperties(sysConfig, "test/db", "test/derby.log");
        JFrogDataSource ds = new DataSourceFactory().createDataSource(dbProps);
        assertTrue(Proxy.isProxyClass(ds.getClass()));
        assertTrue(ds.isWrapperFor(TomcatJDBCDataSource.class));
        JFrogDataSource uds = new DataSourceFactory().createUniqueIdsDataSource(dbProps);
        assertTrue(Proxy.isProxyClass(uds.getClass()));
        assertTrue(uds.isWrapperFor(TomcatJDBCDataSource.class));
    }

    @Test
    void createDataSourceWrongConfig() throws SQLException {
        // The settings come from mocked environment variables rather than a YAML file, and the
        // pool type value names no known pool.
        Map<String, String> envVars = ImmutableMap.of("JF_SHARED_DATABASE_TYPE", "mssql",
                "JF_SHARED_DATABASE_POOLTYPE", "wrong-pool");
        SysConfig sysConfig = new SysConfig.Builder().withHome("test").withMockEnvVars(envVars).build();
        DbProperties dbProps = new TestInfraDbProperties(sysConfig, "test/db", "test/derby.log");
        JFrogDataSource ds = new DataSourceFactory().createDataSource(dbProps);
        // No exception is expected from createDataSource for the unknown pool name.
        assertTrue(ds.isWrapperFor(HikariJDBCDataSource.class), "Wrong param will use Hikari by default");
        JFrogDataSource uds = new DataSourceFactory().createUniqueIdsDataSource(dbProps);
        assertTrue(uds.isWrapperFor(HikariJDBCDataSource.class), "Wrong param will use Hikari by default");
    }

    @Test
    void createMetricsDataSource() throws SQLException {
        SysConfig sysConfig = new SysConfig.Builder().withHome("test")
                .withSystemYaml(ResourceUtils.getResource("/props/database-metrics.yaml"))
                .build();
        DbProperties dbProps = new TestInfraDbProperties(sysConfig, "test/db", "test/derby.log");

        JFrogDataSource ds = new DataSourceFactory().createDataSource(dbProps);
        assertTrue(ds.isWrapperFor(MetricsDataSource.class));
        // unwrap returns the metrics layer itself, so the next assertion can look one level
        // deeper: proxy, then metrics, then Hikari.
        MetricsDataSource metricsDs = ds.unwrap(MetricsDataSource.class);
        assertTrue(metricsDs.isWrapperFor(HikariJDBCDataSource.class));

        JFrogDataSource uds = new DataSourceFactory().createUniqueIdsDataSource(dbProps);
        assertTrue(uds.isWrapperFor(MetricsDataSource.class));
        MetricsDataSource uMetricsDs = uds.unwrap(MetricsDataSource.class);
        assertTrue(uMetricsDs.isWrapperFor(HikariJDBCDataSource.class));
    }

}
