package org.jalrenor.storage;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.services.rds.RdsUtilities;

/**
 * RDS IAM DataSource that uses AWS SDK to provide a Hikari connection pool data source with dynamic IAM authentication token.
 * All AWS IAM based connection are authenticated using an authentication token instead of a password.
 * <p>
 * To avoid generating new tokens on each client request, the IAM authentication token is cached and reused
 * for the configured token life time.
 */
@Slf4j
public class RDSIAMDataSource extends HikariJDBCDataSource {

    private static final String AUTHENTICATION_TOKEN_CACHE_KEY = "authenticationToken";

    private final RdsUtilities rdsUtilities;
    private final URI jdbcUri;
    private final String username;
    private final LoadingCache<String, String> tokenCache;

    public RDSIAMDataSource(DbProperties dbProperties) {
        // The superclass constructor runs first and reads getPassword while the token cache fields
        // are still unset here.
        super(dbProperties);
        this.rdsUtilities = RDSIAMUtils.createRdsUtilities();
        this.jdbcUri = RDSIAMUtils.parseDbURL(dbProperties.getConnectionUrl());
        this.username = dbProperties.getUsername();
        long tokenLifeTime = dbProperties.getRdsIamTokenLifeTime();

        // One cached token, refreshed after the configured lifetime in milliseconds, so tokens are
        // generated once per lifetime rather than per connection.
        this.tokenCache = CacheBuilder.newBuilder()
                .expireAfterWrite(tokenLifeTime, TimeUnit.MILLISECONDS)
                .maximumSize(1)
                .initialCapacity(1)
                .build(new CacheLoader<String, String>() {
                    @Override
                    public String load(@NotNull String key) {
                        return RDSIAMUtils.generateAuthenticationTokenWithRetry(rdsUtilities, jdbcUri, username);
                    }
                });
    }

    public static DataSource createUniqueIdDataSource(DbProperties dbProperties) {
        RDSIAMDataSource ds = new RDSIAMDataSource(dbProperties);
        // Unlike the Hikari variant, the pool-name suffix is ignored here.
        ds.setPoolName("RDS IAM HikariCP Unique");

        ds.setAutoCommit(true);
        ds.setMaximumPoolSize(1);
        ds.setMinimumIdle(dbProperties.getIntProperty("minIdle", 0));
        // By default, report a possible leak if a connection is held for more than 1 minute.
        ds.setLeakDetectionThreshold(dbProperties.getLongProperty("leakDetectionThreshold", 60000L));

        return ds;
    }

    /**
     * Hikari calls this when opening connections, so each new connection gets the current cached
     * IAM token instead of a fixed password.
     */
    @Override
    public String getPassword() {
        try {
            return tokenCache.get(AUTHENTICATION_TOKEN_CACHE_KEY);
        } catch (Exception e) {
            // A failed load yields null, so the connection attempt then fails authentication
            // rather than throwing here.
            return null;
        }
    }

}
