package org.jalrenor.storage.test;

import com.jalrenor.base.util.Closeables;
import com.jalrenor.sysconf.SysConfig;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.jalrenor.storage.DataSourceFactory;
import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.StringInputStream;
import org.jalrenor.storage.util.DbUtils;

/**
 * Provides database testing infrastructure backed by a Derby data source in an isolated home dir.
 *
 * Instantiate it by preparing it:
 *  testInfra = TestInfra.prepare(MyTest.class, createSchemaSql, systemDefaults);
 *
 * Once the data source is properly prepared - use it as you wish:
 *  JFrogDataSource ds = testInfra.getDataSource();
 *
 * Always remember to close it up, after everything is over:
 *  testInfra.cleanup();
 */
public class TestInfra implements Closeable {

    private final File homeDir;
    private final JFrogDataSource dataSource;

    private TestInfra(File homeDir, JFrogDataSource dataSource) {
        this.homeDir = homeDir;
        this.dataSource = dataSource;
    }

    /**
     * Prepares a infrastructure for {@link TestInfra}
     * @param testClass the test in context
     * @param createSchemaScript schema creation script
     * @return a prepared Infra
     * @throws Exception if anything goes wrong
     */
    public static TestInfra prepare(Class<?> testClass, String createSchemaScript) throws Exception {
        // Same as the full overload, with no system defaults.
        return prepare(testClass, createSchemaScript, Collections.emptyMap());
    }


    /**
     * Prepares a infrastructure for {@link TestInfra}
     * @param testClass the test in context
     * @param createSchemaScript schema creation script
     * @param systemDefaults defaults passed to the system config
     * @return a prepared Infra
     * @throws Exception if anything goes wrong
     */
    public static TestInfra prepare(Class<?> testClass, String createSchemaScript, Map<String, String> systemDefaults)
            throws Exception {
        // init isolated home dir
        File homeDir = Files.createTempDirectory(testClass.getSimpleName()).toFile();
        // init data source
        JFrogDataSource dataSource = createDataSource(homeDir, systemDefaults);

        // create schema
        try (Connection conn = dataSource.getConnection()) {
            DbUtils.executeSqlStream(conn, new StringInputStream(createSchemaScript));
        } catch (Exception e) {
            DbUtils.closeDataSource(dataSource);
            throw e;
        }

        // return TestInfra instance
        return new TestInfra(homeDir, dataSource);
    }

    private static JFrogDataSource createDataSource(File homeDir, Map<String, String> systemDefaults) throws IOException {
        DbProperties dbProps = initDbProperties(homeDir, "derby", systemDefaults);
        return new DataSourceFactory().createDataSource(dbProps);
    }

    static DbProperties initDbProperties(File homeDir, String dbType) throws IOException {
        return initDbProperties(homeDir, dbType, Collections.emptyMap());
    }

    /**
     * The derby log and db home paths come from the mock provider; the SysConfig reads the
     * system.yaml the provider copied into the home dir.
     */
    static DbProperties initDbProperties(File homeDir, String dbType, Map<String, String> systemDefaults) throws IOException {
        TestInfraMockConfigProvider configProvider = new TestInfraMockConfigProvider(homeDir, dbType);
        SysConfig sysConfig = new SysConfig.Builder()
                .withDefaults(systemDefaults)
                .withHome(homeDir.getAbsolutePath())
                .build();
        return new TestInfraDbProperties(sysConfig,configProvider.getDefaultDbHome(), configProvider.getDerbyLogFilePath());
    }

    public File getHomeDir() {
        return homeDir;
    }

    public JFrogDataSource getDataSource() {
        return dataSource;
    }

    /**
     * Order matters: close the pool, then shut Derby down so it releases its files, then delete
     * the directory. A failed delete is ignored.
     */
    public void cleanup() throws IOException {
        Closeables.closeQuietly(dataSource);
        DbInfraTestUtils.forceDerbyShutdown(homeDir);
        try {
            FileUtils.forceDelete(homeDir);
        } catch (IOException e) {
            //ignore
        }
    }

    @Override
    public void close() throws IOException {
        cleanup();
    }
}
