/*
 * Runs the storage library end to end against a throwaway embedded Derby database. It writes a
 * minimal system.yaml into a fresh temporary home, then builds DbProperties and a pooled data
 * source from it. Two converters create the tables, rows are then inserted and read with ids from
 * SimpleIdGenerator, and finally the query metrics are printed. The order matters: the tables must
 * exist before the id generator initializes its row and before the DAO writes. All of this runs
 * inside one try block, so the pool is closed at the end.
 */
package org.jalrenor.example;

import com.jalrenor.sysconf.SysConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.List;

import org.jalrenor.converter.DbConverter;
import org.jalrenor.converter.DbDetails;
import org.jalrenor.converter.DbVersion;
import org.jalrenor.converter.model.ConverterExecutionType;
import org.jalrenor.converter.predefined.StatementDbConverter;
import org.jalrenor.converter.util.DbConverterUtil;
import org.jalrenor.storage.DataSourceFactory;
import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.JdbcHelper;
import org.jalrenor.storage.SqlDaoHelper;
import org.jalrenor.storage.id.SimpleIdGenerator;
import org.jalrenor.storage.metric.MetricsDataSource;
import org.jalrenor.storage.metric.report.DatabaseMetricsReporter;

import static org.jalrenor.converter.util.PreDefinedConditions.executeUnconditional;

/**
 * The library as a caller uses it, on embedded Derby: a pooled data source from system.yaml, a converter that
 * creates the tables, rows with database-backed ids through the generic DAO, and the query metrics report.
 * Run it with {@code mvn -B -q test-compile exec:java}.
 */
public class StorageExample {

    /**
     * Adapts a converter to a DbVersion: the version string is its name and the description comes
     * from the converter. Each version runs sequentially and synchronously under system version
     * 1.0.
     */
    record Version(String version, DbConverter converter) implements DbVersion {
        public String name() {
            return version;
        }

        public String description() {
            return converter.description();
        }

        public ConverterExecutionType type() {
            return ConverterExecutionType.SEQ_SYNC;
        }

        public String systemVersion() {
            return "1.0";
        }
    }

    public static void main(String[] args) throws Exception {
        Path home = Files.createTempDirectory("storage-example");
        Files.createDirectories(home.resolve("var/etc"));
        // Sets shared.database.type to derby and shared.database.metrics.enabled to true; metrics
        // are switched on because the report at the end reads them from the data source.
        Files.writeString(home.resolve("var/etc/system.yaml"),
                "shared:\n  database:\n    type: derby\n    metrics:\n      enabled: true\n");
        SysConfig sysConfig = new SysConfig.Builder().withHome(home.toString()).build();
        // The service prefix example also lets keys under example.database. override the shared
        // ones; the Derby db home becomes home/db and the Derby error log goes to home/derby.log.
        DbProperties dbProps = new DbProperties(sysConfig, home.resolve("db").toString(),
                home.resolve("derby.log").toString(), "example");

        try (JFrogDataSource dataSource = new DataSourceFactory().createDataSource(dbProps)) {
            System.out.println("Data source " + dataSource.getPoolName() + " on embedded Derby in " + home);
            JdbcHelper jdbcHelper = new JdbcHelper(dataSource);
            DbVersion[] versions = {
                    new Version("v1", new StatementDbConverter(
                            "CREATE TABLE frogs (id BIGINT NOT NULL PRIMARY KEY, name VARCHAR(64));",
                            "create frogs", executeUnconditional())),
                    new Version("v2", new StatementDbConverter(
                            "CREATE TABLE unique_ids (index_type VARCHAR(32) NOT NULL PRIMARY KEY, current_id BIGINT);",
                            "create unique_ids", executeUnconditional()))};
            DbConverterUtil.calculateAndExecute(new DbDetails(jdbcHelper, DbType.DERBY), new DbVersion[0], versions,
                    "1.0", "example-node");
            try (ResultSet rs = jdbcHelper.executeSelect(
                    "SELECT version, status FROM schema_change_log ORDER BY version")) {
                while (rs.next()) {
                    System.out.println("Converter " + rs.getString(1) + ": " + rs.getString(2));
                }
            }

            // Step 10 on the row frogs: initialize inserts the row with 0 in the fresh database,
            // and the first nextId reserves ids 1 to 10 by setting current_id to 10. So the three
            // frogs get ids 1, 2 and 3, and Freddo is the one found with id 2.
            SimpleIdGenerator ids = new SimpleIdGenerator(jdbcHelper, 10, "unique_ids", "frogs");
            ids.initialize();
            SqlDaoHelper<String> frogs = new SqlDaoHelper<>(jdbcHelper, DbType.DERBY, "frogs",
                    rs -> rs.getLong("id") + "=" + rs.getString("name"), 100);
            for (String name : List.of("Kermit", "Freddo", "Pepe")) {
                frogs.create(List.of("id", "name"), ids.nextId(), name);
            }
            System.out.println("Frog with id 2: " + frogs.findFirstByProperty("id", 2L).orElseThrow());
            System.out.println("All frogs: " + frogs.getAll());

            System.out.println(new DatabaseMetricsReporter()
                    .textReport(dataSource.unwrap(MetricsDataSource.class).getMetrics()));
        }
    }
}
