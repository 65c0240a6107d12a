package org.jalrenor.storage.util;

import com.jalrenor.sysconf.SysConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.test.DbInfraTestUtils;
import org.jalrenor.storage.test.DbPropertiesTemplateConfig;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The local PostgreSQL and etcd that scripts/test.sh starts; their addresses come as -Djfrog.db-infra.db.* and
 * -Dtest.etcd.endpoint settings. Without them a test that needs them is skipped.
 */
public final class LocalServers {

    private LocalServers() {
    }

    public static DbProperties dbProperties() {
        // assumeTrue aborts the test as skipped instead of failing when the port setting is
        // absent.
        assumeTrue(System.getProperty(DbPropertiesTemplateConfig.SYS_PROP_PREFIX + "port") != null,
                "no local PostgreSQL: run the tests with scripts/test.sh");
        SysConfig sysConfig = new SysConfig.Builder()
                .withSystemYaml(DbInfraTestUtils.getDbPropertiesResourceAsStream("postgresql"))
                .build();
        return new DbProperties(sysConfig, null, null, "test");
    }

    public static Connection adminConnection() throws SQLException {
        DbProperties props = dbProperties();
        // The caller owns the returned connection and must close it.
        return DriverManager.getConnection(props.getConnectionUrl(), props.getUsername(), props.getPassword());
    }

    /**
     * Creates a database owned by a login role of the same name.
     *
     * @return the database's JDBC URL
     */
    public static String createDatabase(String name) throws SQLException {
        try (Connection con = adminConnection(); Statement statement = con.createStatement()) {
            // The name is used as the role, its password and the database name.
            statement.execute("CREATE ROLE " + name + " LOGIN PASSWORD '" + name + "'");
            statement.execute("CREATE DATABASE " + name + " OWNER " + name);
            // For example, name "t1" turns ".../postgres?ssl=false" into ".../t1?ssl=false", and
            // ".../postgres" into ".../t1"; group 1 keeps the '?' or is empty at the end.
            return con.getMetaData().getURL().replaceFirst("/[^/?]*(\\?|$)", "/" + name + "$1");
        }
    }

    public static String etcdEndpoint() {
        String endpoint = System.getProperty("test.etcd.endpoint");
        assumeTrue(endpoint != null, "no local etcd: run the tests with scripts/test.sh");
        return endpoint;
    }
}
