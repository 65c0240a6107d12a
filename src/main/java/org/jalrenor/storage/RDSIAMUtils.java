/*
 * Creates the AWS RDS utilities object and uses it to build IAM authentication tokens from the
 * host, port and user of a JDBC URL. parseDbURL turns the JDBC URL into a URI, and the URI's
 * scheme picks the default port when none is given. The retry method wraps token generation in up
 * to ten attempts with 100 ms pauses and returns null when every attempt fails. Region and
 * credentials come from the SDK's default provider chains.
 */
package org.jalrenor.storage;

import java.net.URI;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.regions.providers.DefaultAwsRegionProviderChain;
import software.amazon.awssdk.services.rds.RdsClient;
import software.amazon.awssdk.services.rds.RdsUtilities;
import software.amazon.awssdk.services.rds.model.GenerateAuthenticationTokenRequest;

/**
 * RDS IAM utility methods to generate authentication token for RDS IAM auth.
 */
@Slf4j
@UtilityClass
public class RDSIAMUtils {

    private static final String GENERATE_TOKEN_ERROR_MESSAGE = "Error while generating RDS IAM authentication token.";

    public static RdsUtilities createRdsUtilities() {
        // Region and credentials are resolved from the SDK's default chains, so the runtime
        // environment decides them rather than DbProperties.
        try (final RdsClient rdsClient = RdsClient.builder()
                    .region(new DefaultAwsRegionProviderChain().getRegion())
                    .credentialsProvider(DefaultCredentialsProvider.create())
                    .build()
        ) {
            return rdsClient.utilities();
        }
    }

    public static String generateAuthenticationTokenWithRetry(RdsUtilities rdsUtilities, URI jdbcUri, String username) {
        log.info("generating a new rds authentication token for RDS database instance.");
        // Each failure is logged and remembered. The sleep runs only between attempts, so ten
        // failures give nine pauses, about 900 ms in total. After the last failure the latest
        // exception is logged at error level, and null is returned instead of an exception being
        // thrown.
        int retryCount = 0;
        int maxRetryCount = 10;
        Exception lastException = null;

        while (retryCount < maxRetryCount) {
            try {
                return generateAuthenticationToken(rdsUtilities, jdbcUri, username);
            } catch (Exception e) {
                log.warn(GENERATE_TOKEN_ERROR_MESSAGE);
                log.debug(GENERATE_TOKEN_ERROR_MESSAGE, e);
                lastException = e;
                if (++retryCount < maxRetryCount) {
                    try {
                        log.debug("retry to generate new RDS IAM authentication token.");
                        Thread.sleep(100); // Sleep for 100ms before retrying
                    } catch (InterruptedException ex) {
                        log.warn(GENERATE_TOKEN_ERROR_MESSAGE);
                        lastException = ex;
                        // Restores the interrupt flag after catching the interrupt; the loop still
                        // goes on to its next attempt.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        log.error("Failed to retrieve RDS IAM authentication token after retries.", lastException);
        return null;
    }

    public static String generateAuthenticationToken(RdsUtilities rdsUtilities, URI jdbcUri, String username) {
        // getPort returns -1 when the URL gives no explicit port.
        int port = jdbcUri.getPort();
        if (port == -1) {
            // The URL relies on the database's default port, which the token must name all the same
            port = "postgresql".equals(jdbcUri.getScheme()) ? 5432 : 3306;
        }
        GenerateAuthenticationTokenRequest request = GenerateAuthenticationTokenRequest.builder()
                .username(username)
                .hostname(jdbcUri.getHost())
                .port(port)
                .build();

        return rdsUtilities.generateAuthenticationToken(request);
    }

    public static URI parseDbURL(String dbUrl) {
        // Remove the "jdbc:" prefix to parse the URI
        String uri = dbUrl.substring(5);
        return URI.create(uri);
    }
}
