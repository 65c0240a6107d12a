/*
 * Lays out a temporary home dir for one db type before DbProperties are built. It copies that
 * type's properties resource to var/etc/system.yaml, creates the Derby home dir, and keeps the
 * absolute paths of that dir and of derby.log for the getters that TestInfra reads.
 */
package org.jalrenor.storage.test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

class TestInfraMockConfigProvider {

    private final String dbHomePath;
    private final String derbyLogPath;

    TestInfraMockConfigProvider(File homeDir, String dbType) throws IOException {
        // create system.yaml (default)
        Path systemYamlPath = prepareEnv(homeDir);
        try (InputStream stream = DbInfraTestUtils.getDbPropertiesResourceAsStream(dbType)) {
            Files.copy(stream, systemYamlPath);
        }
        this.dbHomePath = DbInfraTestUtils.createDerbyHomeDir(homeDir).getAbsolutePath();
        this.derbyLogPath = new File(homeDir,"derby.log").getAbsolutePath();
    }

    private Path prepareEnv(File homeDir) {
        Path systemYamlPath = Paths.get(homeDir.getAbsolutePath(), "var/etc/system.yaml");
        File systemYamlFile = systemYamlPath.toFile();
        // mkdirs on the file path also makes a directory named system.yaml; deleting it keeps the
        // parent dirs and leaves the target free, since Files.copy without options fails when the
        // target exists.
        systemYamlFile.mkdirs();
        systemYamlFile.delete();
        return systemYamlPath;
    }

    String getDefaultDbHome() {
        return dbHomePath;
    }

    String getDerbyLogFilePath() {
        return derbyLogPath;
    }
}
