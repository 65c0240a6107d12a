/*
 * Integration tests checking that TenantAwareDataSource picks a database connection from the
 * tenant context currently set, and keeps a per-tenant cache of data sources. Each test starts a
 * fresh single-node etcd cluster and a PostgreSQL container, then builds the same chain: SysConfig
 * from both, a MultiTenantConfigurationImpl, a TenantRegistryService, and finally the data source
 * with a factory lambda. Tenant entries are written into etcd through a test client, and
 * TenantContextService is the shared state that decides which tenant each getConnection call
 * serves. The later tests drive cache eviction through close, closeCurrentTenant and etcd key
 * updates or deletions.
 */
package org.jalrenor.storage.multitenant;

import static com.jalrenor.commons.multitenantinfra.registry.TenantRegistryUtils.getDatabaseMandatoryKeys;
import static org.jalrenor.storage.util.TenantAwareTestUtil.clientWithUserAndPass;
import static org.jalrenor.storage.util.TenantAwareTestUtil.setUpEtcdContainerWithUserAndPass;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfigurationImpl;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.sysconf.TenantAwareSysconfig;
import com.jalrenor.sysconf.SysConfig;

import io.etcd.jetcd.Client;
import io.etcd.jetcd.launcher.EtcdCluster;
import io.etcd.jetcd.test.EtcdClusterExtension;

import java.sql.Connection;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.awaitility.Awaitility;
import org.jalrenor.storage.DataSourceFactory;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.util.TenantAwareTestUtil;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingSupplier;
import org.testcontainers.containers.PostgreSQLContainer;

/**
 * Every test builds its own containers and objects inside nested try-with-resources, so no state
 * is shared between tests and they can run in any order.
 */
class TenantAwareDataSourceITest {

  /**
   * Passed to the configuration, the registry and the data source; the etcd setup calls use the
   * literal "service1", so the two values must stay equal or the tenant entries land under another
   * service.
   */
  private static final String serviceName = "service1";
  /**
   * Database name the container starts with; each test swaps it in the JDBC URL for the tenant
   * name, e.g. a URL ending in /placeholder becomes one ending in /tenant1, so each tenant points
   * at its own database on the same server.
   */
  private static final String PLACEHOLDER_DB_NAME = "placeholder";

  /**
   * SneakyThrows lets checked exceptions such as SQLException escape without a throws clause. This
   * test registers tenant1 with null database URL and user, so getConnection has nothing to
   * connect with.
   */
  @SneakyThrows
  @Test
  void testCreateDataSourceWithoutTenantContext() {
    // The extension is built by hand rather than registered with JUnit, so restart is what
    // actually brings the cluster up before it is used.
    EtcdClusterExtension etcdClusterExtension = EtcdClusterExtension.builder().withNodes(1).build();
    etcdClusterExtension.restart();
    try (PostgreSQLContainer postgreSQLContainer = TenantAwareTestUtil.newPostgresInstance(PLACEHOLDER_DB_NAME)) {
      // The init script must be set before start, since it runs only while the container starts.
      postgreSQLContainer.withInitScript("./init.sql");
      postgreSQLContainer.start();
      TenantContextService tenantContextService = new TenantContextService();
      // Needs the started container and the running etcd cluster; the resulting SysConfig is later
      // cast to TenantAwareSysconfig, so the helper must return that type.
      SysConfig tenantAwareSysconfigResponse = TenantAwareTestUtil.getSysConfig(etcdClusterExtension, postgreSQLContainer, tenantContextService);
      MultiTenantConfiguration multiTenantConfiguration =
          new MultiTenantConfigurationImpl(tenantAwareSysconfigResponse, serviceName);
      // Resources close in reverse order: the client first, then the cluster, then the PostgreSQL
      // container from the outer try.
      try (EtcdCluster etcdCluster = etcdClusterExtension.cluster();
             Client testClient = clientWithUserAndPass(etcdCluster)) {
        // Null database URL and user make tenant1 lack the details a connection needs, which is
        // the failure this test expects.
        setUpEtcdContainerWithUserAndPass(testClient,"service1",
            "tenant1",null,null,"tenant1");
        // An empty mandatory-key set, unlike the other tests, keeps the registry from requiring
        // database keys, so the incomplete tenant is still accepted.
        TenantRegistryService tenantRegistryService = new TenantRegistryService(multiTenantConfiguration,
            serviceName, Set.of());
        // The lambda builds a new data source from the tenant's database properties each time
        // TenantAwareDataSource asks for one; closing the outer resource at the end of the block
        // releases what it cached.
        try (TenantAwareDataSource tenantAwareDataSource =
                 new TenantAwareDataSource((TenantAwareSysconfig) tenantAwareSysconfigResponse,
                     tenantContextService, tenantRegistryService, serviceName,
                     (dbprops) -> new DataSourceFactory().createDataSource(dbprops))) {
          // The context must be set before getConnection, because the data source resolves the
          // tenant from this service.
          tenantContextService.setTenantContext(tenantRegistryService.getTenantContext("tenant1"));
          // Any RuntimeException subclass satisfies this; the string is only the failure message
          // shown when nothing is thrown, not a check on the exception text.
          Assertions.assertThrows(RuntimeException.class,
              tenantAwareDataSource::getConnection,
              "No Schema or Username Provided for TenantAwareDataSource to obtain the Connection");
        }
      }
    }
  }

  /**
   * Happy path: a fully registered tenant with the mandatory database keys yields a non-null
   * connection.
   */
  @SneakyThrows
  @Test
  void testGetConnectionForTenant() {
    EtcdClusterExtension etcdClusterExtension = EtcdClusterExtension.builder().withNodes(1).build();
    etcdClusterExtension.restart();
    try (PostgreSQLContainer postgreSQLContainer = TenantAwareTestUtil.newPostgresInstance(PLACEHOLDER_DB_NAME)) {
      postgreSQLContainer.withInitScript("./init.sql");
      postgreSQLContainer.start();
      try (EtcdCluster etcdCluster = etcdClusterExtension.cluster();
             Client testClient = clientWithUserAndPass(etcdCluster)) {
        TenantContextService tenantContextService = new TenantContextService();
        SysConfig tenantAwareSysconfigResponse =
            TenantAwareTestUtil.getSysConfig(etcdClusterExtension, postgreSQLContainer, tenantContextService);
        MultiTenantConfiguration multiTenantConfiguration =
            new MultiTenantConfigurationImpl(tenantAwareSysconfigResponse, serviceName);
        TenantRegistryService tenantRegistryService = new TenantRegistryService(multiTenantConfiguration, serviceName,
            getDatabaseMandatoryKeys(serviceName));
        // Registration happens after the registry is built here, so the registry must pick up the
        // tenant entries written to etcd afterwards.
        setUpEtcdContainerWithUserAndPass(testClient, "service1",
            "tenant1", postgreSQLContainer.getJdbcUrl().replaceFirst(PLACEHOLDER_DB_NAME, "tenant1"), "tenant1",
                "tenant1");
        try (TenantAwareDataSource tenantAwareDataSource =
                 new TenantAwareDataSource((TenantAwareSysconfig) tenantAwareSysconfigResponse,
                     tenantContextService, tenantRegistryService, serviceName,
                     (dbprops) -> new DataSourceFactory().createDataSource(dbprops))) {
          tenantContextService.setTenantContext(tenantRegistryService.getTenantContext("tenant1"));
          Assertions.assertNotNull(tenantAwareDataSource.getConnection());
        }
      }
    }
  }

  /**
   * Same setup as the happy path, but no tenant context is ever set before asking for a
   * connection.
   */
  @SneakyThrows
  @Test
  void testGetConnectionErrorWhenNoContextIsSet() {
      EtcdClusterExtension etcdClusterExtension = EtcdClusterExtension.builder().withNodes(1).build();
      etcdClusterExtension.restart();
      try (PostgreSQLContainer postgreSQLContainer = TenantAwareTestUtil.newPostgresInstance(PLACEHOLDER_DB_NAME)) {
        postgreSQLContainer.withInitScript("./init.sql");
        postgreSQLContainer.start();
        try (EtcdCluster etcdCluster = etcdClusterExtension.cluster();
               Client testClient = clientWithUserAndPass(etcdCluster)) {
          TenantContextService tenantContextService = new TenantContextService();
          SysConfig tenantAwareSysconfigResponse =
              TenantAwareTestUtil.getSysConfig(etcdClusterExtension, postgreSQLContainer, tenantContextService);
          MultiTenantConfiguration multiTenantConfiguration =
              new MultiTenantConfigurationImpl(tenantAwareSysconfigResponse, serviceName);
          TenantRegistryService tenantRegistryService = new TenantRegistryService(multiTenantConfiguration, serviceName,
              getDatabaseMandatoryKeys(serviceName));
          setUpEtcdContainerWithUserAndPass(testClient, "service1",
              "tenant1", postgreSQLContainer.getJdbcUrl().replaceFirst(PLACEHOLDER_DB_NAME, "tenant1"), "tenant1",
              "tenant1");
          try (TenantAwareDataSource tenantAwareDataSource =
                   new TenantAwareDataSource((TenantAwareSysconfig) tenantAwareSysconfigResponse,
                       tenantContextService, tenantRegistryService, serviceName,
                       (dbprops) -> new DataSourceFactory().createDataSource(dbprops))) {
            // With no context set, getConnection must throw SQLFeatureNotSupportedException; as
            // above, the string is only the assertion's failure message.
            Assertions.assertThrows(SQLFeatureNotSupportedException.class,
                    tenantAwareDataSource::getConnection,
                    "No Tenant context provided");
          }
        }
      }
  }

  /**
   * Two tenants share one server but have different database names in their URLs.
   */
  @SneakyThrows
  @Test
  void testGetConnectionForTwoTenant() {
    EtcdClusterExtension etcdClusterExtension = EtcdClusterExtension.builder().withNodes(1).build();
    etcdClusterExtension.restart();
    try (PostgreSQLContainer postgreSQLContainer = TenantAwareTestUtil.newPostgresInstance(PLACEHOLDER_DB_NAME)) {
      postgreSQLContainer.withInitScript("./init.sql");
      postgreSQLContainer.start();
      try (EtcdCluster etcdCluster = etcdClusterExtension.cluster();
             Client testClient = clientWithUserAndPass(etcdCluster)) {
        TenantContextService tenantContextService = new TenantContextService();
        SysConfig tenantAwareSysconfigResponse =
            TenantAwareTestUtil.getSysConfig(etcdClusterExtension, postgreSQLContainer, tenantContextService);
        MultiTenantConfiguration multiTenantConfiguration =
            new MultiTenantConfigurationImpl(tenantAwareSysconfigResponse, serviceName);
        TenantRegistryService tenantRegistryService = new TenantRegistryService(multiTenantConfiguration, serviceName,
            getDatabaseMandatoryKeys(serviceName));
        setUpEtcdContainerWithUserAndPass(testClient, "service1",
            "tenant1", postgreSQLContainer.getJdbcUrl().replaceFirst(PLACEHOLDER_DB_NAME, "tenant1"), "tenant1",
                "tenant1");
        setUpEtcdContainerWithUserAndPass(testClient, "service1",
            "tenant2", postgreSQLContainer.getJdbcUrl().replaceFirst(PLACEHOLDER_DB_NAME, "tenant2"), "tenant2",
                "tenant2");
        try (TenantAwareDataSource tenantAwareDataSource =
                 new TenantAwareDataSource((TenantAwareSysconfig) tenantAwareSysconfigResponse,
                     tenantContextService, tenantRegistryService, serviceName,
                     (dbprops) -> new DataSourceFactory().createDataSource(dbprops))) {
          // Switching the context on the same TenantContextService between calls changes which
          // tenant's data source serves getConnection; getCatalog returning tenant1 then tenant2
          // shows each connection reached the database named in its own tenant's URL.
          tenantContextService.setTenantContext(tenantRegistryService.getTenantContext("tenant1"));
          Connection con1 = tenantAwareDataSource.getConnection();
          tenantContextService.setTenantContext(tenantRegistryService.getTenantContext("tenant2"));
          Connection con2 = tenantAwareDataSource.getConnection();
          Assertions.assertNotEquals(con1.getCatalog(), con2.getCatalog());
          Assertions.assertEquals("tenant1", con1.getCatalog());
          Assertions.assertEquals("tenant2", con2.getCatalog());
          // The connections are outside the try-with-resources, so they are closed here by hand.
          con1.close();
          con2.close();
        }
      }
    }
  }

  /**
   * Checks that repeated calls under one tenant reuse the cached data source instead of building a
   * new one.
   */
  @SneakyThrows
  @Test
  void testGetConnectionSameTenantMultipleConnection() {
    EtcdClusterExtension etcdClusterExtension = EtcdClusterExtension.builder().withNodes(1).build();
    etcdClusterExtension.restart();
    try (PostgreSQLContainer postgreSQLContainer = TenantAwareTestUtil.newPostgresInstance(PLACEHOLDER_DB_NAME)) {
      postgreSQLContainer.withInitScript("./init.sql");
      postgreSQLContainer.start();
      try (EtcdCluster etcdCluster = etcdClusterExtension.cluster();
             Client testClient = clientWithUserAndPass(etcdCluster)) {
        TenantContextService tenantContextService = new TenantContextService();
        SysConfig tenantAwareSysconfigResponse =
            TenantAwareTestUtil.getSysConfig(etcdClusterExtension, postgreSQLContainer, tenantContextService);
        MultiTenantConfiguration multiTenantConfiguration =
            new MultiTenantConfigurationImpl(tenantAwareSysconfigResponse, serviceName);
        TenantRegistryService tenantRegistryService = new TenantRegistryService(multiTenantConfiguration, serviceName,
            getDatabaseMandatoryKeys(serviceName));
        setUpEtcdContainerWithUserAndPass(testClient, "service1",
            "tenant1", postgreSQLContainer.getJdbcUrl().replaceFirst(PLACEHOLDER_DB_NAME, "tenant1"), "tenant1",
                "tenant1");
        try (TenantAwareDataSource tenantAwareDataSource =
                 new TenantAwareDataSource((TenantAwareSysconfig) tenantAwareSysconfigResponse,
                     tenantContextService, tenantRegistryService, serviceName,
                     (dbprops) -> new DataSourceFactory().createDataSource(dbprops))) {
          tenantContextService.setTenantContext(tenantRegistryService.getTenantContext("tenant1"));
          Connection con1 = tenantAwareDataSource.getConnection();
          JFrogDataSource dataSource1 = tenantAwareDataSource.getCurrentTenantDataSource();
          Connection con2 = tenantAwareDataSource.getConnection();
          JFrogDataSource dataSource2 = tenantAwareDataSource.getCurrentTenantDataSource();
          Assertions.assertEquals("tenant1", con1.getCatalog());
          Assertions.assertEquals("tenant1", con2.getCatalog());
          // Equal hash codes here stand for the same cached instance being returned by both
          // lookups.
          Assertions.assertEquals(dataSource1.hashCode(), dataSource2.hashCode());
          con1.close();
          con2.close();
        }
      }
    }
  }

  /**
   * Closing the whole data source empties its cache, yet it stays usable and rebuilds on the next
   * lookup.
   */
  @SneakyThrows
  @Test
  void testGetNewDataSourceAfterInvalidation(){
    EtcdClusterExtension etcdClusterExtension = EtcdClusterExtension.builder().withNodes(1).build();
    etcdClusterExtension.restart();
    try (PostgreSQLContainer postgreSQLContainer = TenantAwareTestUtil.newPostgresInstance(PLACEHOLDER_DB_NAME)) {
      postgreSQLContainer.withInitScript("./init.sql");
      postgreSQLContainer.start();
      try (EtcdCluster etcdCluster = etcdClusterExtension.cluster();
             Client testClient = clientWithUserAndPass(etcdCluster)) {
        TenantContextService tenantContextService = new TenantContextService();
        SysConfig tenantAwareSysconfigResponse =
            TenantAwareTestUtil.getSysConfig(etcdClusterExtension, postgreSQLContainer, tenantContextService);
        MultiTenantConfiguration multiTenantConfiguration =
            new MultiTenantConfigurationImpl(tenantAwareSysconfigResponse, serviceName);
        TenantRegistryService tenantRegistryService = new TenantRegistryService(multiTenantConfiguration, serviceName,
            getDatabaseMandatoryKeys(serviceName));
        setUpEtcdContainerWithUserAndPass(testClient, "service1",
            "tenant1", postgreSQLContainer.getJdbcUrl().replaceFirst(PLACEHOLDER_DB_NAME, "tenant1"), "tenant1",
            "tenant1");
        try (TenantAwareDataSource tenantAwareDataSource =
                 new TenantAwareDataSource((TenantAwareSysconfig) tenantAwareSysconfigResponse,
                     tenantContextService, tenantRegistryService, serviceName,
                     (dbprops) -> new DataSourceFactory().createDataSource(dbprops))) {
          tenantContextService.setTenantContext(tenantRegistryService.getTenantContext("tenant1"));
          JFrogDataSource dataSource1 = tenantAwareDataSource.getCurrentTenantDataSource();
          // After this, the lookup below must go through the factory again, giving a different
          // hash code; close runs a second time when the try block exits.
          tenantAwareDataSource.close();
          // Old dataSource was removed from the cache, a new dataSource should be created
          JFrogDataSource dataSource2 = tenantAwareDataSource.getCurrentTenantDataSource();
          Assertions.assertNotEquals(dataSource1.hashCode(), dataSource2.hashCode());
        }
      }
    }
  }

  /**
   * Evicting a tenant's data source must not break a connection already handed out from it.
   */
  @SneakyThrows
  @Test
  void testOldConnectionStillWorksAfterInvalidation(){
    EtcdClusterExtension etcdClusterExtension = EtcdClusterExtension.builder().withNodes(1).build();
    etcdClusterExtension.restart();
    try (PostgreSQLContainer postgreSQLContainer = TenantAwareTestUtil.newPostgresInstance(PLACEHOLDER_DB_NAME)) {
      postgreSQLContainer.withInitScript("./init.sql");
      postgreSQLContainer.start();
      try (EtcdCluster etcdCluster = etcdClusterExtension.cluster();
             Client testClient = clientWithUserAndPass(etcdCluster)) {
        TenantContextService tenantContextService = new TenantContextService();
        SysConfig tenantAwareSysconfigResponse =
            TenantAwareTestUtil.getSysConfig(etcdClusterExtension, postgreSQLContainer, tenantContextService);
        MultiTenantConfiguration multiTenantConfiguration =
            new MultiTenantConfigurationImpl(tenantAwareSysconfigResponse, serviceName);
        TenantRegistryService tenantRegistryService = new TenantRegistryService(multiTenantConfiguration, serviceName,
            getDatabaseMandatoryKeys(serviceName));
        setUpEtcdContainerWithUserAndPass(testClient, "service1",
            "tenant1", postgreSQLContainer.getJdbcUrl().replaceFirst(PLACEHOLDER_DB_NAME, "tenant1"), "tenant1",
            "tenant1");
        try (TenantAwareDataSource tenantAwareDataSource =
                 new TenantAwareDataSource((TenantAwareSysconfig) tenantAwareSysconfigResponse,
                     tenantContextService, tenantRegistryService, serviceName,
                     (dbprops) -> new DataSourceFactory().createDataSource(dbprops))) {
          tenantContextService.setTenantContext(tenantRegistryService.getTenantContext("tenant1"));
          JFrogDataSource dataSource1 = tenantAwareDataSource.getCurrentTenantDataSource();
          Connection con = tenantAwareDataSource.getConnection();
          Statement stmt = con.createStatement();
          stmt.execute("SELECT 1");
          //Close the current tenant, its old datasource is invalidated
          tenantAwareDataSource.closeCurrentTenant();
          JFrogDataSource dataSource2 = tenantAwareDataSource.getCurrentTenantDataSource();
          // Old dataSource was removed from the cache, a new dataSource should be created
          Assertions.assertNotEquals(dataSource1.hashCode(), dataSource2.hashCode());
          // The cast chooses the ThrowingSupplier overload, because a lambda returning boolean
          // fits both it and Executable and the call would be ambiguous; success shows the
          // statement from the old connection still runs after eviction.
          Assertions.assertDoesNotThrow((ThrowingSupplier) () -> stmt.execute("SELECT 1"));
        }
      }
    }
  }

  /**
   * A changed database setting in etcd must evict the tenant's cached data source so the next
   * lookup builds a fresh one.
   */
  @SneakyThrows
  @Test
  void testGettingNewDatasourceAfterTenantUpdate() {
    EtcdClusterExtension etcdClusterExtension = EtcdClusterExtension.builder().withNodes(1).build();
    etcdClusterExtension.restart();
    try (PostgreSQLContainer postgreSQLContainer = TenantAwareTestUtil.newPostgresInstance(PLACEHOLDER_DB_NAME)) {
      postgreSQLContainer.withInitScript("./init.sql");
      postgreSQLContainer.start();
      try (EtcdCluster etcdCluster = etcdClusterExtension.cluster();
             Client testClient = clientWithUserAndPass(etcdCluster)) {
        // Unlike most tests, the tenant is registered before SysConfig and the registry are
        // created, so the registry can see it from the start.
        setUpEtcdContainerWithUserAndPass(testClient, "service1",
            "tenant1", postgreSQLContainer.getJdbcUrl().replaceFirst(PLACEHOLDER_DB_NAME, "tenant1"), "tenant1",
            "tenant1");
        TenantContextService tenantContextService = new TenantContextService();
        SysConfig tenantAwareSysconfigResponse =
            TenantAwareTestUtil.getSysConfig(etcdClusterExtension, postgreSQLContainer, tenantContextService);
        MultiTenantConfiguration multiTenantConfiguration =
            new MultiTenantConfigurationImpl(tenantAwareSysconfigResponse, serviceName);
        TenantRegistryService tenantRegistryService = new TenantRegistryService(multiTenantConfiguration, serviceName,
            getDatabaseMandatoryKeys(serviceName));
        try (TenantAwareDataSource tenantAwareDataSource =
                 new TenantAwareDataSource((TenantAwareSysconfig) tenantAwareSysconfigResponse,
                     tenantContextService, tenantRegistryService, serviceName,
                     (dbprops) -> new DataSourceFactory().createDataSource(dbprops))) {
          tenantContextService.setTenantContext(tenantRegistryService.getTenantContext("tenant1"));
          JFrogDataSource dataSource1 = tenantAwareDataSource.getCurrentTenantDataSource();
          // Builds cells.cell1.tenants.tenant1.system.service1.database.maxOpenConnections; the
          // cell name must match the one the test utilities register the tenant under, or the
          // write will not touch tenant1's entries.
          String datasourceKey = String.format("cells.%s.tenants.%s.system.%s.database.maxOpenConnections", "cell1", "tenant1", serviceName);
          TenantAwareTestUtil.putKeyValInEtcd(testClient, datasourceKey, "100");
          // The change reaches the data source asynchronously, so this polls after an initial 10
          // ms delay until tenant1 is gone from the cache, failing at Awaitility's default timeout
          // if it never is.
          Awaitility.await().pollDelay(10, TimeUnit.MILLISECONDS).until(() -> !tenantAwareDataSource.dataSourceExistsInCache("tenant1"));
          // With the entry evicted, this lookup calls the factory again and returns a new
          // instance.
          JFrogDataSource dataSource2 = tenantAwareDataSource.getCurrentTenantDataSource();
          Assertions.assertNotEquals(dataSource1.hashCode(), dataSource2.hashCode());
        }
      }
    }
  }

  /**
   * Removing a key of the tenant from etcd must make the data source drop that tenant's cached
   * entry.
   */
  @SneakyThrows
  @Test
  void testDataSourceIsRemovedAfterTenantDelete() {
    EtcdClusterExtension etcdClusterExtension = EtcdClusterExtension.builder().withNodes(1).build();
    etcdClusterExtension.restart();
    try (PostgreSQLContainer postgreSQLContainer = TenantAwareTestUtil.newPostgresInstance(PLACEHOLDER_DB_NAME)) {
      postgreSQLContainer.withInitScript("./init.sql");
      postgreSQLContainer.start();
      try (EtcdCluster etcdCluster = etcdClusterExtension.cluster();
             Client testClient = clientWithUserAndPass(etcdCluster)) {
        setUpEtcdContainerWithUserAndPass(testClient, "service1",
            "tenant1", postgreSQLContainer.getJdbcUrl().replaceFirst(PLACEHOLDER_DB_NAME, "tenant1"), "tenant1",
            "tenant1");
        TenantContextService tenantContextService = new TenantContextService();
        SysConfig tenantAwareSysconfigResponse =
            TenantAwareTestUtil.getSysConfig(etcdClusterExtension, postgreSQLContainer, tenantContextService);
        MultiTenantConfiguration multiTenantConfiguration =
            new MultiTenantConfigurationImpl(tenantAwareSysconfigResponse, serviceName);
        TenantRegistryService tenantRegistryService = new TenantRegistryService(multiTenantConfiguration, serviceName,
            getDatabaseMandatoryKeys(serviceName));
        try (TenantAwareDataSource tenantAwareDataSource =
                 new TenantAwareDataSource((TenantAwareSysconfig) tenantAwareSysconfigResponse,
                     tenantContextService, tenantRegistryService, serviceName,
                     (dbprops) -> new DataSourceFactory().createDataSource(dbprops))) {
          tenantContextService.setTenantContext(tenantRegistryService.getTenantContext("tenant1"));
          // The connection is requested only to fill the cache, so the wait below can see the
          // entry disappear.
          tenantAwareDataSource.getConnection();
          // The key sits under the shared system section rather than under service1; deleting it
          // is what this test treats as removing the tenant.
          String tenantRegistryKey = String.format("cells.%s.tenants.%s.system.%s.jfrogUrl", "cell1", "tenant1",
              "shared");
          TenantAwareTestUtil.delKeyValInEtcd(testClient, tenantRegistryKey);
          // Waits in the same way as the update test until the deletion has removed tenant1 from
          // the cache.
          Awaitility.await().pollDelay(10, TimeUnit.MILLISECONDS).until(
              () -> !tenantAwareDataSource.dataSourceExistsInCache("tenant1"));
        }
      }
    }
  }
}
