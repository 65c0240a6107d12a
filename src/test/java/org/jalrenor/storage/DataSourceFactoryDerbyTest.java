package org.jalrenor.storage;

import com.jalrenor.sysconf.SysConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * As a caller uses it: system.yaml in a home folder, a pool from the factory, a query on embedded Derby.
 */
class DataSourceFactoryDerbyTest {

    @TempDir
    Path home;

    @ParameterizedTest
    @ValueSource(strings = {"hikari", "tomcat-jdbc"})
    void queryThroughConfiguredPool(String poolType) throws Exception {
        Files.createDirectories(home.resolve("var/etc"));
        // The service section's poolType overrides the shared one, while the type and metrics come
        // from the shared section.
        Files.writeString(home.resolve("var/etc/system.yaml"), "shared:\n  database:\n    type: DERBY\n"
                + "    poolType: shared-is-overridden\n    metrics:\n      enabled: true\n"
                + "myservice:\n  database:\n    poolType: " + poolType + "\n");
        SysConfig sysConfig = new SysConfig.Builder().withHome(home.toString()).build();
        // The database folder, the derby.log path, and the service name whose section is read.
        DbProperties dbProps = new DbProperties(sysConfig, home.resolve("db").toString(),
                home.resolve("derby.log").toString(), "myservice");

        JFrogDataSource ds = new DataSourceFactory().createDataSource(dbProps);
        // VALUES 42 is Derby's query without a table.
        try (Connection con = ds.getConnection(); ResultSet rs = con.createStatement().executeQuery("VALUES 42")) {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
            // the driver's own exception reaches the caller through every proxy
            assertThrows(java.sql.SQLSyntaxErrorException.class, () -> con.prepareStatement("SELECT * FROM missing"));
        }
        ds.health();
        Class<?> pool = "hikari".equals(poolType) ? HikariJDBCDataSource.class : TomcatJDBCDataSource.class;
        // Checked through isWrapperFor because the returned object is a proxy, not the pool class.
        assertTrue(ds.isWrapperFor(pool));
        // the pool lies below the metrics layer, and unwrap reaches it as isWrapperFor says
        assertTrue(pool.isInstance(ds.unwrap(pool)));
        ds.close();
    }

    @Test
    void driverPropertyFromEnvironment() throws Exception {
        // Derby takes the user as a connection attribute; keys from JF_ variables come in lower case.
        SysConfig sysConfig = new SysConfig.Builder().withHome(home.toString())
                .withMockEnvVars(Map.of("JF_SHARED_DATABASE_DRIVERPROPERTIES_USER", "frog")).build();
        DbProperties dbProps = new DbProperties(sysConfig, home.resolve("db").toString(), null, "myservice");
        JFrogDataSource ds = new DataSourceFactory().createDataSource(dbProps);
        try (Connection con = ds.getConnection(); ResultSet rs = con.createStatement().executeQuery("VALUES CURRENT_USER")) {
            assertTrue(rs.next());
            // Derby stores the unquoted user name in upper case, so "frog" reads back as FROG.
            assertEquals("FROG", rs.getString(1));
        }
        ds.close();
    }
}
