/*
 * Builds a HikariCP connection pool from DbProperties, taking each pool setting from a named
 * property or a fixed default, and gives each instance its own health-check registry. The
 * constructor sets up a general-purpose pool. The static unique-ID factory reuses that constructor
 * and then narrows the same instance to a single auto-commit connection. health() runs the
 * registry's checks and turns any failure into an exception.
 */
package org.jalrenor.storage;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.util.IsolationLevel;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HikariJDBCDataSource extends HikariDataSource implements JFrogDataSource {

    private static final Logger log = LoggerFactory.getLogger(HikariJDBCDataSource.class);

    private static final String MAIN_POOL_NAME = "JFrog HikariCP Main";
    private static final String UNIQUE_POOL_NAME = "JFrog HikariCP Unique";
    /**
     * A new registry is created for each instance and handed to Hikari in the constructor.
     * getHealthCheckRegistry returns this same object, so health() runs the checks Hikari
     * registered here.
     */
    private final HealthCheckRegistry healthCheckRegistry = new HealthCheckRegistry();

    /**
     * Runs the full property-based setup first and only then sets ApplicationName as a data-source
     * property, so it is applied after the driver properties from DbProperties.
     */
    public HikariJDBCDataSource(String applicationName, DbProperties dbProps) {
        this(dbProps);
        Properties config = new Properties();
        config.put("ApplicationName", applicationName);
        setDataSourceProperties(config);
    }

    public HikariJDBCDataSource(DbProperties dbProps) {
        super();
        log.debug("Initializing Hikari pooling data source");

        // With a suffix "eu" the pool is named "JFrog HikariCP Main - eu"; without a suffix it is
        // just the main pool name.
        dbProps.getPoolNameSuffix().ifPresentOrElse(
                poolNameSuffix -> setPoolNameWithSuffix(MAIN_POOL_NAME, poolNameSuffix),
                () -> setPoolName(MAIN_POOL_NAME));
        setJdbcUrl(dbProps.getConnectionUrl());
        setDriverClassName(dbProps.getDriverClass());
        setUsername(dbProps.getUsername());
        setPassword(dbProps.getPassword());
        setCatalog(dbProps.getProperty("defaultCatalog", null));
        setSchema(dbProps.getProperty("schema", null));
        setAutoCommit(dbProps.getBooleanProperty("defaultAutoCommit", true));
        // Isolation is fixed at read committed, and no property overrides it.
        setTransactionIsolation(IsolationLevel.TRANSACTION_READ_COMMITTED.name());
        setMaximumPoolSize(dbProps.getMaxActiveConnections());
        setMaxLifetime(dbProps.getIntProperty("maxAge", 1800000));
        setMinimumIdle(dbProps.getMinIdleConnections());
        setIdleTimeout(dbProps.getIntProperty("minEvictableIdleTimeMillis", 300000));
        // When maxWait is not set, the timeout is 120 seconds, which the conversion turns into
        // 120000 ms.
        setConnectionTimeout(dbProps.getIntProperty("maxWait", (int) TimeUnit.SECONDS.toMillis(120)));
        setConnectionInitSql(dbProps.getProperty("initSQL", null));
        setConnectionTestQuery(dbProps.getProperty("validationQuery", null));
        // The validation timeout in milliseconds
        setValidationTimeout(dbProps.getIntProperty("validationQueryTimeout", 5000));
        // The default of 0 leaves leak detection off for the main pool, unlike the unique-ID pool.
        setLeakDetectionThreshold(dbProps.getLongProperty("leakDetectionThreshold", 0L));
        setAllowPoolSuspension(dbProps.getBooleanProperty("allowPoolSuspension", false));
        setInitializationFailTimeout(dbProps.getLongProperty("initializationFailTimeout", 1L));
        setIsolateInternalQueries(dbProps.getBooleanProperty("isolateInternalQueries", false));

        Properties driverProperties = dbProps.getDriverProperties();
        log.debug("Setting JDBC driver properties: {}", driverProperties);
        setDataSourceProperties(driverProperties);

        dbProps.getScheduledExecutorService().ifPresent(this::setScheduledExecutor);

        // Configure the health-check registry
        setHealthCheckRegistry(healthCheckRegistry);
        // The connectivity check timeout falls back to the connection timeout set just above. With
        // neither maxWait nor connectivityCheckTimeoutMs configured, the stored value is "120000".
        getHealthCheckProperties().setProperty("connectivityCheckTimeoutMs",
                dbProps.getProperty("connectivityCheckTimeoutMs", String.valueOf(getConnectionTimeout())));
    }

    /**
     * Builds a normal pool and then overrides settings on that same instance before returning it,
     * so the overrides are in place before any caller can request a connection.
     */
    public static DataSource createUniqueIdDataSource(DbProperties dbProps) {
        HikariJDBCDataSource ds = new HikariJDBCDataSource(dbProps);
        // Replaces the main pool name set by the constructor, so a suffix "eu" gives "JFrog
        // HikariCP Unique - eu".
        dbProps.getPoolNameSuffix().ifPresentOrElse(
                poolNameSuffix -> ds.setPoolNameWithSuffix(UNIQUE_POOL_NAME, poolNameSuffix),
                () -> ds.setPoolName(UNIQUE_POOL_NAME));

        ds.setAutoCommit(true);
        // Allows a single connection, and auto-commit is forced on regardless of
        // defaultAutoCommit. minIdle defaults to 0 here, independent of the main pool's minimum
        // idle setting.
        ds.setMaximumPoolSize(1);
        ds.setMinimumIdle(dbProps.getIntProperty("minIdle", 0));
        // By default, report a possible leak if a connection is held for more than 1 minute.
        ds.setLeakDetectionThreshold(dbProps.getLongProperty("leakDetectionThreshold", 60000L));

        return ds;
    }

    @Override
    public void health() {
        // Keeps only the failing checks. Each one adds "name: result" to the message with no
        // separator between entries, and if every check passes the method returns normally.
        List<Map.Entry<String, HealthCheck.Result>> health = getHealthCheckRegistry().runHealthChecks().entrySet().stream()
                .filter(e -> !e.getValue().isHealthy()).toList();
        if (!health.isEmpty()) {
            StringBuilder err = new StringBuilder();
            health.forEach(e -> err.append(e.getKey()).append(": ").append(e.getValue().toString()));
            throw new DataSourceHealthException(
                    String.format("DataSource: %s is not healthy. %s", getPoolName(), err));
        }
    }

    private void setPoolNameWithSuffix(String poolName, String poolNameSuffix) {
        setPoolName(poolName + " - " + poolNameSuffix);
    }

    @Override
    public HealthCheckRegistry getHealthCheckRegistry() {
        return this.healthCheckRegistry;
    }
}
