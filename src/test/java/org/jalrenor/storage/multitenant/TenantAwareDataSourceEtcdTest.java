/*
 * Checks, against the local etcd and PostgreSQL servers, that a TenantAwareDataSource sends each
 * connection to the database of the tenant set on the current thread, and that it follows tenant
 * changes made in etcd. Two tenants get their own database and role, and their keys are written to
 * etcd after the data source exists. Setting a tenant's context through the shared
 * TenantContextService selects its database. Changing a database key replaces that tenant's cached
 * pool, and deleting the tenant's shared.jfrogUrl key drops it from the active tenants.
 */
package org.jalrenor.storage.multitenant;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfigurationImpl;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.sysconf.TenantAwareSysconfig;

import io.etcd.jetcd.Client;

import java.sql.Connection;
import java.sql.SQLFeatureNotSupportedException;
import java.util.concurrent.TimeUnit;

import org.jalrenor.storage.DataSourceFactory;
import org.jalrenor.storage.HikariJDBCDataSource;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.util.LocalServers;
import org.jalrenor.storage.util.TenantAwareTestUtil;
import org.junit.jupiter.api.Test;

import static com.jalrenor.commons.multitenantinfra.registry.TenantRegistryUtils.getDatabaseMandatoryKeys;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * As a service uses it: tenants registered in the local etcd, each with its own database on the local PostgreSQL.
 */
class TenantAwareDataSourceEtcdTest {

    /**
     * Becomes the service segment of the etcd keys (for example
     * tenant_b.system.service1.database.url) and selects the registry's mandatory keys.
     */
    private static final String SERVICE = "service1";

    @Test
    void eachTenantReachesItsOwnDatabase() throws Exception {
        // Each LocalServers call skips the test through an assumption when the matching system
        // property is missing, so the test fails only when the servers are configured.
        String endpoint = LocalServers.etcdEndpoint();
        String urlA = LocalServers.createDatabase("tenant_a");
        String urlB = LocalServers.createDatabase("tenant_b");
        TenantContextService tenantContextService = new TenantContextService();
        // The data source gets the same TenantContextService as this configuration, and the test
        // sets tenants on that instance to steer getConnection.
        TenantAwareSysconfig sysConfig = TenantAwareTestUtil.multiTenantSysConfig(endpoint, tenantContextService);
        TenantRegistryService registry = new TenantRegistryService(new MultiTenantConfigurationImpl(sysConfig, SERVICE),
                SERVICE, getDatabaseMandatoryKeys(SERVICE));
        // Try-with-resources closes the data source and the etcd client at the end, even when an
        // assertion fails.
        try (Client etcd = Client.builder().endpoints(endpoint).build();
             TenantAwareDataSource dataSource = new TenantAwareDataSource(sysConfig, tenantContextService, registry,
                     SERVICE, dbProps -> new DataSourceFactory().createDataSource(dbProps))) {
            // The username and password match the role that createDatabase made, whose password is
            // its own name.
            TenantAwareTestUtil.setUpEtcdContainerWithUserAndPass(etcd, SERVICE, "tenant_a", urlA, "tenant_a", "tenant_a");
            TenantAwareTestUtil.setUpEtcdContainerWithUserAndPass(etcd, SERVICE, "tenant_b", urlB, "tenant_b", "tenant_b");

            // No tenant context is set on this thread yet, so the data source refuses to hand out
            // a connection.
            assertThrows(SQLFeatureNotSupportedException.class, dataSource::getConnection);
            tenantContextService.setTenantContext(registry.getTenantContext("tenant_a"));
            try (Connection con = dataSource.getConnection()) {
                // The catalog is the connected database's name, so it shows which tenant the
                // connection was routed to.
                assertEquals("tenant_a", con.getCatalog());
            }
            tenantContextService.setTenantContext(registry.getTenantContext("tenant_b"));
            try (Connection con = dataSource.getConnection()) {
                assertEquals("tenant_b", con.getCatalog());
            }

            // a changed database key rebuilds the tenant's pool with it
            JFrogDataSource before = dataSource.getCurrentTenantDataSource();
            // The value goes under tenant_b's service database settings, which the data source
            // watches.
            TenantAwareTestUtil.putKeyValInEtcd(etcd,
                    "cells.cell1.tenants.tenant_b.system." + SERVICE + ".database.maxOpenConnections", "5");
            // The cached pool is removed on another thread after etcd reports the change, so the
            // test polls for up to 10 seconds instead of checking once.
            await().atMost(10, TimeUnit.SECONDS).until(() -> !dataSource.dataSourceExistsInCache("tenant_b"));
            // The tenant is read from etcd again so that the context holds the new
            // maxOpenConnections value.
            tenantContextService.setTenantContext(registry.getTenantContext("tenant_b"));
            JFrogDataSource after = dataSource.getCurrentTenantDataSource();
            assertNotSame(before, after);
            // The new pool's maximum size comes from maxOpenConnections: 5 here.
            assertEquals(5, after.unwrap(HikariJDBCDataSource.class).getMaximumPoolSize());

            // Removing shared.jfrogUrl is the signal that a tenant is deleted, so tenant_a should
            // leave the active tenants within 10 seconds.
            TenantAwareTestUtil.delKeyValInEtcd(etcd, "cells.cell1.tenants.tenant_a.system.shared.jfrogUrl");
            await().atMost(10, TimeUnit.SECONDS).until(() -> !dataSource.getActiveTenants().contains("tenant_a"));
        }
    }
}
