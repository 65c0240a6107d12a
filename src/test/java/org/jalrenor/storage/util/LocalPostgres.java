package org.jalrenor.storage.util;

import com.jalrenor.sysconf.SysConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.test.DbInfraTestUtils;
import org.jalrenor.storage.test.DbPropertiesTemplateConfig;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The local PostgreSQL that scripts/test.sh starts; its address comes as -Djfrog.db-infra.db.* settings.
 * Without them a test that needs it is skipped.
 */
public final class LocalPostgres {

    private LocalPostgres() {
    }

    public static DbProperties dbProperties() {
        assumeTrue(System.getProperty(DbPropertiesTemplateConfig.SYS_PROP_PREFIX + "port") != null,
                "no local PostgreSQL: run the tests with scripts/test.sh");
        SysConfig sysConfig = new SysConfig.Builder()
                .withSystemYaml(DbInfraTestUtils.getDbPropertiesResourceAsStream("postgresql"))
                .build();
        return new DbProperties(sysConfig, null, null, "test");
    }

    public static Connection adminConnection() throws SQLException {
        DbProperties props = dbProperties();
        return DriverManager.getConnection(props.getConnectionUrl(), props.getUsername(), props.getPassword());
    }
}
