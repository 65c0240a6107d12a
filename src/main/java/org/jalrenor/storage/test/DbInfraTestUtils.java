package org.jalrenor.storage.test;

import java.io.File;
import java.io.InputStream;
import java.sql.DriverManager;
import java.sql.SQLException;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Helpers for the isolated test databases of {@link TestInfra}.
 */
@Slf4j
@UtilityClass
public class DbInfraTestUtils {

    /**
     * @return the system.yaml of the database type ({@code derby, mysql, mariadb, postgresql, mssql, oracle}),
     * filled from {@link DbPropertiesTemplateConfig#createConfig(String)}
     */
    public static InputStream getDbPropertiesResourceAsStream(String dbType) {
        DbPropertiesTemplateConfig config = DbPropertiesTemplateConfig.createConfig(dbType);
        // The template name is the type as given, so "postgresql" reads
        // /db-templates/postgresql.system.yaml; the lookup matches the resource name exactly.
        return config.apply(DbInfraTestUtils.class.getResourceAsStream("/db-templates/" + dbType + ".system.yaml"));
    }

    /**
     * @return the Derby database folder under the home folder; it does not exist yet, since Derby creates it
     */
    public static File createDerbyHomeDir(File homeDir) {
        return new File(homeDir, "derby");
    }

    /**
     * Shuts the embedded Derby database of the home folder down, so that its files are released.
     */
    public static void forceDerbyShutdown(File homeDir) {
        try {
            // The URL must name the same absolute folder the database was opened from;
            // ";shutdown=true" on a database URL stops only that database.
            DriverManager.getConnection("jdbc:derby:" + createDerbyHomeDir(homeDir).getAbsolutePath() + ";shutdown=true");
        } catch (SQLException e) {
            // Derby reports a successful shutdown with an exception
            log.debug("Derby shutdown: {}", e.getMessage());
        }
    }
}
