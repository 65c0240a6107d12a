/*
 * Tests a pooled data source that logs in to Amazon RDS with IAM authentication tokens from the
 * AWS SDK's RdsUtilities in place of a stored password. Shared database properties are built once
 * from a YAML resource. The tests then check the pool settings and how getPassword turns the token
 * call's result or failure into a password. They also check which port the token request names and
 * that the pool hands the token to the underlying DataSource as the password. Where a test
 * controls the token, it replaces the private rdsUtilities field with a mock through reflection.
 */
package org.jalrenor.storage;

import com.jalrenor.sysconf.SysConfig;

import java.lang.reflect.Field;
import java.sql.Connection;

import javax.sql.DataSource;

import org.jalrenor.common.ResourceUtils;
import org.jalrenor.storage.test.TestInfraDbProperties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.rds.RdsUtilities;
import software.amazon.awssdk.services.rds.model.GenerateAuthenticationTokenRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class RDSIAMDataSourceTest {
    private static DbProperties dbProperties;

    @BeforeAll
    static void setup() {
        // The AWS SDK reads credentials and region from these system properties, so it can resolve
        // them without any environment configuration.
        System.setProperty("aws.accessKeyId", "cool-key");
        System.setProperty("aws.secretAccessKey", "cool-access-key");
        System.setProperty("aws.region", "eu-central-1");
        SysConfig sysConfig = new SysConfig.Builder()
            .withHome("test")
            .withSystemYaml(ResourceUtils.getResource("/props/withHikariRdsPool.yaml"))
            .build();

        dbProperties = new TestInfraDbProperties(sysConfig, "test/db", "test/derby.log");
    }

    @Test
    void testRDSIamDataSourceParams() {
        // The unique-id variant is a minimal pool that keeps no idle connections and opens at most
        // one.
        RDSIAMDataSource ds = (RDSIAMDataSource) RDSIAMDataSource.createUniqueIdDataSource(dbProperties);
        assertEquals("RDS IAM HikariCP Unique", ds.getPoolName());
        assertEquals(0, ds.getMinimumIdle());
        assertEquals(1, ds.getMaximumPoolSize());
    }

    @Test
    void testGetPasswordSuccess() throws NoSuchFieldException, IllegalAccessException {
        RdsUtilities rdsUtilities = mock(RdsUtilities.class);
        RDSIAMDataSource dataSource = new RDSIAMDataSource(dbProperties);
        // Reflection swaps the private client after construction, so every later token request
        // goes to the mock.
        Field rdsUtilitiesField = RDSIAMDataSource.class.getDeclaredField("rdsUtilities");
        rdsUtilitiesField.setAccessible(true);
        rdsUtilitiesField.set(dataSource, rdsUtilities);
        String expectedPassword = "test_password";
        when(rdsUtilities.generateAuthenticationToken(any(GenerateAuthenticationTokenRequest.class)))
                .thenReturn(expectedPassword);
        String password = dataSource.getPassword();
        // Verify the returned password is not null and matches the expected value
        assertEquals(expectedPassword, password);
    }

    @Test
    void testGetPasswordFailsWithRetry() throws NoSuchFieldException, IllegalAccessException {
        RdsUtilities rdsUtilities = mock(RdsUtilities.class);
        RDSIAMDataSource dataSource = new RDSIAMDataSource(dbProperties);
        Field rdsUtilitiesField = RDSIAMDataSource.class.getDeclaredField("rdsUtilities");
        rdsUtilitiesField.setAccessible(true);
        rdsUtilitiesField.set(dataSource, rdsUtilities);
        // thenCallRealMethod makes the mock run the type's own method rather than return a stubbed
        // token. getPassword must then come back null instead of throwing.
        when(rdsUtilities.generateAuthenticationToken(any(GenerateAuthenticationTokenRequest.class)))
                .thenCallRealMethod();
        assertNull(dataSource.getPassword());
    }

    @Test
    void testTokenNamesDefaultPort() {
        // A URL without a port relies on the database's default one, and the token must name it.
        RdsUtilities rdsUtilities = mock(RdsUtilities.class);
        RDSIAMUtils.generateAuthenticationToken(rdsUtilities, RDSIAMUtils.parseDbURL("jdbc:postgresql://localhost/jfrog"), "jfrog");
        // 5432 is PostgreSQL's standard port, which must be filled in because the URL gives none.
        verify(rdsUtilities).generateAuthenticationToken(argThat((GenerateAuthenticationTokenRequest r) -> r.port() == 5432));
    }

    @Test
    void testPoolConnectsWithToken() throws Exception {
        RDSIAMDataSource dataSource = new RDSIAMDataSource(dbProperties);
        RdsUtilities rdsUtilities = mock(RdsUtilities.class);
        // With this token as the password, only a getConnection call that passes the configured
        // user and this token matches the stub below.
        when(rdsUtilities.generateAuthenticationToken(any(GenerateAuthenticationTokenRequest.class))).thenReturn("iam-token");
        Field rdsUtilitiesField = RDSIAMDataSource.class.getDeclaredField("rdsUtilities");
        rdsUtilitiesField.setAccessible(true);
        rdsUtilitiesField.set(dataSource, rdsUtilities);
        // The pool opens its connections through this data source, with the user and password it reads.
        DataSource database = mock(DataSource.class);
        Connection connection = mock(Connection.class);
        // isValid answers true, so any validity check the pool makes on the new connection passes.
        when(connection.isValid(anyInt())).thenReturn(true);
        when(database.getConnection("jfrog", "iam-token")).thenReturn(connection);
        dataSource.setDataSource(database);
        try (Connection ignored = dataSource.getConnection()) {
            // atLeastOnce, because the pool may open more than one connection through the
            // DataSource.
            verify(database, atLeastOnce()).getConnection("jfrog", "iam-token");
        } finally {
            // Closing in finally shuts the pool down even when the verification fails.
            dataSource.close();
        }
    }
}
