/*
 * Builds the pieces that multi-tenant tests share: a TenantAwareSysconfig whose mocked JF_
 * environment variables turn multi-tenancy on for cell1 and point it at an etcd endpoint, and etcd
 * clients and writes for tenant keys. A test first calls multiTenantSysConfig to configure the
 * registry and data source, then setUpEtcdContainerWithUserAndPass for each tenant. Every etcd
 * write or delete blocks until the server answers, so a later read in the same test sees it.
 */
package org.jalrenor.storage.util;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.sysconf.TenantAwareSysconfig;
import com.jalrenor.sysconf.SysConfig;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.launcher.EtcdCluster;
import io.etcd.jetcd.test.EtcdClusterExtension;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.testcontainers.containers.PostgreSQLContainer;

/**
 * Test helpers for multi-tenant set-ups: tenant configuration in etcd under
 * {@code cells.cell1.tenants.<tenant>.system.<key>}, and the system configuration that points at it.
 */
public final class TenantAwareTestUtil {

    /**
     * The same value goes into the cell setting and into every tenant key prefix; if the two
     * differ, the registry reads a cell that has no tenants.
     */
    public static final String CELL = "cell1";

    private TenantAwareTestUtil() {
    }

    public static PostgreSQLContainer<?> newPostgresInstance(String databaseName) {
        return new PostgreSQLContainer<>("postgres:15.1").withDatabaseName(databaseName);
    }

    public static SysConfig getSysConfig(EtcdClusterExtension cluster, PostgreSQLContainer<?> postgres,
            TenantContextService tenantContextService) {
        // Uses only the first client endpoint of the cluster.
        return multiTenantSysConfig(cluster.clientEndpoints().get(0).toString(), tenantContextService);
    }

    /**
     * @return a configuration with multi-tenancy enabled and the tenant registry at the etcd endpoint
     */
    public static TenantAwareSysconfig multiTenantSysConfig(String etcdEndpoint, TenantContextService tenantContextService) {
        TenantAwareSysconfig.Builder builder = tenantAwareConfigBuilder();
        // The keys pass through toEnvVarKey, for example shared.multitenancy.cell becomes
        // JF_SHARED_MULTITENANCY_CELL. Map.of rejects null values, so a null etcdEndpoint throws
        // NullPointerException.
        builder.withMockEnvVars(Map.of(
                toEnvVarKey("shared.multitenancy.enabled"), "true",
                toEnvVarKey("shared.multitenancy.cell"), CELL,
                toEnvVarKey("shared.multitenancy.etcd.endpoints"), etcdEndpoint));
        // The caller's TenantContextService goes into the configuration, so a test can share one
        // instance with its data source.
        return builder.withTenantContextService(tenantContextService).build();
    }

    public static Client clientWithUserAndPass(EtcdCluster cluster) {
        // Connects to every client endpoint of the cluster and sets no user or password.
        return Client.builder().endpoints(cluster.clientEndpoints()).build();
    }

    /**
     * Writes a tenant with the service's database settings (null ones are left out); its registry key comes last.
     */
    public static void setUpEtcdContainerWithUserAndPass(Client client, String service, String tenantId, String url,
            String username, String password) throws Exception {
        // For tenant_a this gives cells.cell1.tenants.tenant_a.system.
        String prefix = "cells." + CELL + ".tenants." + tenantId + ".system.";
        // String.valueOf turns a null argument into the text "null" because Map.of does not accept
        // nulls, and the check below skips that text. The three database keys are written in
        // Map.of iteration order, which is unspecified.
        for (Map.Entry<String, String> entry : Map.of("url", String.valueOf(url), "username", String.valueOf(username),
                "password", String.valueOf(password)).entrySet()) {
            if (!"null".equals(entry.getValue())) {
                putKeyValInEtcd(client, prefix + service + ".database." + entry.getKey(), entry.getValue());
            }
        }
        putKeyValInEtcd(client, prefix + "shared.jfrogUrl", "http://localhost/" + tenantId);
    }

    public static void putKeyValInEtcd(Client client, String key, String value) throws Exception {
        // get() waits for etcd to confirm the write; a failed put surfaces as ExecutionException.
        client.getKVClient().put(bytes(key), bytes(value)).get();
    }

    public static void delKeyValInEtcd(Client client, String key) throws Exception {
        client.getKVClient().delete(bytes(key)).get();
    }

    public static TenantContext getTenantContext(String tenantId) {
        // Builds the context locally with an empty configuration, without looking in etcd.
        return new TenantContext(tenantId, Map.of());
    }

    public static SysConfig.Builder configBuilder() {
        return new SysConfig.Builder();
    }

    public static TenantAwareSysconfig.Builder tenantAwareConfigBuilder() {
        TenantAwareSysconfig.Builder builder = new TenantAwareSysconfig.Builder();
        // Every builder from here starts with home "test" and an empty set of mocked environment
        // variables.
        builder.withHome("test").withMockEnvVars(Map.of());
        return builder;
    }

    public static String toEnvVarKey(String key) {
        // Locale.ROOT keeps the upper-casing independent of the JVM's default locale, for example
        // shared.multitenancy.enabled becomes JF_SHARED_MULTITENANCY_ENABLED.
        return "JF_" + key.toUpperCase(Locale.ROOT).replace('.', '_');
    }

    private static ByteSequence bytes(String value) {
        return ByteSequence.from(value, StandardCharsets.UTF_8);
    }
}
