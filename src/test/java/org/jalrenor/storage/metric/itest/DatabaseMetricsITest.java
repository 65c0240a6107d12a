/*
 * Integration test that checks a metrics-wrapping data source counts connections and distinct SQL
 * queries. Setup creates a frogs table through the test infrastructure with the metrics flag on,
 * inserts nine rows, then unwraps the metrics data source whose one shared metrics object every
 * test reads. Tests run in Order annotation order and the counts build on earlier ones: ten after
 * setup, eleven after the select test, twelve after the insert test. When an assertion fails, its
 * message supplier first writes the full metrics report to the log.
 */
package org.jalrenor.storage.metric.itest;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.StorageException;
import org.jalrenor.storage.metric.DatabaseMetrics;
import org.jalrenor.storage.metric.MetricsDataSource;
import org.jalrenor.storage.metric.MetricsHelper;
import org.jalrenor.storage.metric.MetricsResultSet;
import org.jalrenor.storage.metric.SqlQuery;
import org.jalrenor.storage.test.TestInfra;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(value = MethodOrderer.OrderAnnotation.class)
class DatabaseMetricsITest {

    /**
     * Static because JUnit runs the BeforeAll and AfterAll methods as static; set once in
     * setupDatabase and shared by all tests.
     */
    private static TestInfra testInfra;
    private static MetricsDataSource mds;
    private static DatabaseMetrics metrics;

    @BeforeAll
    static void setupDatabase() throws Exception {
        prepareAndPopulateDatabase();
        JFrogDataSource dataSource = testInfra.getDataSource();
        // Asserting first makes a missing metrics wrapper fail as a plain assertion rather than as
        // an exception from unwrap.
        Assertions.assertTrue(dataSource.isWrapperFor(MetricsDataSource.class));
        mds = dataSource.unwrap(MetricsDataSource.class);
        metrics = mds.getMetrics();
    }

    @AfterAll
    static void closeDatabase() throws IOException {
        testInfra.close();
    }

    @Test
    @Order(1)
    void simulateMetricsCollectionWithMetricsActivated() {
        // Ten is one for the table creation script plus one for each of the nine frogs, since each
        // insert opens its own connection.
        assertEquals(10L, metrics.connections().getCount(), () -> printMetrics("Init script and total number of frogs inserted"));
        // Each insert inlines its literal values, so the nine insert texts are all distinct
        // queries; with the creation script that makes ten.
        assertEquals(10, metrics.queries().size(), () -> printMetrics("Init script and total number of frogs inserted"));
        assertEquals(10L, metrics.getQueriesCount());
    }

    @Test
    @Order(3)
    void preparedStatementSelectQuery() throws SQLException {
        try (Connection con = mds.getConnection()) {

            SqlQuery sqlQuery = new SqlQuery("SELECT * FROM frogs WHERE family = ?");
            // The connection opened above brings the connection count to eleven, and this new SQL
            // text brings the distinct queries to eleven.
            PreparedStatement pstmt = con.prepareStatement(sqlQuery.getSql());
            pstmt.setString(1, "Ranitomeya");
            ResultSet rs = pstmt.executeQuery();

            // The result set is also wrapped, so reads from it can be tracked by the metrics
            // layer.
            assertTrue(rs.isWrapperFor(MetricsResultSet.class));

            assertEquals(11L, metrics.connections().getCount(), () -> printMetrics("Expected another connection"));
            assertEquals(11, metrics.queries().size(), () -> printMetrics("Expected another query"));
            // Verify that the metrics were updated
            assertThat(metrics.getQueryIfExists(sqlQuery)).isPresent();
            // The query already exists here, so getOrCreateQuery returns it without adding a new
            // entry; one execution so far.
            assertEquals(1L, metrics.getOrCreateQuery(sqlQuery).getCount());
            pstmt.executeQuery();
            // Running the same statement again adds to the existing query's count, 1 to 2, without
            // adding a distinct query.
            assertEquals(2L, metrics.getOrCreateQuery(sqlQuery).getCount());
        }
    }

    @Test
    @Order(5)
    void preparedStatementInsertQuery() throws SQLException {
        try (Connection con = mds.getConnection()) {

            SqlQuery sqlQuery = new SqlQuery("INSERT INTO frogs VALUES(?, ?, ?, ?)");
            PreparedStatement pstmt = con.prepareStatement(sqlQuery.getSql());
            // Id 10 follows the setup ids 1 to 9, so the primary key does not collide.
            pstmt.setLong(1, 10L);
            pstmt.setString(2, "Paedophryne Amauensis");
            pstmt.setString(3, "Microhylidae");
            pstmt.setString(4, "Paedophryne");
            int inserted = pstmt.executeUpdate();

            assertEquals(1, inserted);

            // Twelve counts this test's connection on top of the eleven left by the select test,
            // so this test depends on running after it.
            assertEquals(12L, metrics.connections().getCount(), () -> printMetrics("Expected another connection"));
            assertEquals(12, metrics.queries().size(), () -> printMetrics("Expected another query"));
            assertThat(metrics.getQueryIfExists(sqlQuery)).isPresent();
        }
    }

    private static void prepareAndPopulateDatabase() throws Exception {
        // Turns metrics collection on for the data source built by TestInfra.
        Map<String, String> enabledMetrics = Map.of("shared.database.metrics.enabled", "true");
        testInfra = TestInfra.prepare(DatabaseMetricsITest.class, "CREATE TABLE frogs ( "
                        + "id     BIGINT      NOT NULL, "
                        + "name   VARCHAR(64) NOT NULL, "
                        + "family VARCHAR(64) NOT NULL, "
                        + "genus  VARCHAR(32) NOT NULL, "
                        + "CONSTRAINT frogs_pk PRIMARY KEY (id)"
                        + ");",
                enabledMetrics);

        // Now populate the database
        Arrays.stream(FROGS).forEach(DatabaseMetricsITest::addFrogToDb);
    }

    private static void addFrogToDb(Frog frog) {
        try (Connection connection = testInfra.getDataSource().getConnection()) {
            // Builds literal SQL per frog rather than binding parameters, which keeps each insert
            // a separate query in the metrics.
            connection.createStatement().execute(
                    String.format("INSERT INTO frogs VALUES(%d, '%s', '%s', '%s')", frog.id, frog.name, frog.family, frog.genus));
        } catch (SQLException e) {
            // The checked SQLException is wrapped because addFrogToDb is passed as a method
            // reference to forEach, which cannot throw it.
            throw new StorageException(e);
        }
    }

    /**
     * Nine rows with ids 1 to 9; the insert test relies on id 10 being free.
     */
    private static final Frog[] FROGS = {
            new Frog(1, "Red-Eyed Tree", "Tree Frog", "Agalychnis"),
            new Frog(2, "Blue Poison Dart", "Poison Dart Frog", "Dendrobates"),
            new Frog(3, "Golden Poison", "Poison Dart Frog", "Phyllobates"),
            new Frog(4, "Amazon Milk", "Tree Frog", "Trachycephalus"),
            new Frog(5, "Tomato", "Narrow Mouthed Frog", "Dyscophus"),
            new Frog(6, "Goliath", "Slippery Frog", "Conraua"),
            new Frog(7, "Mimic Poison", "Poison Dart Frog", "Ranitomeya"),
            new Frog(8, "Blessed Poison", "Poison Dart Frog", "Ranitomeya"),
            new Frog(9, "Gliding Tree", "Tree Frog", "Agalychnis")
    };

    private static class Frog {
        final long id;
        final String name;
        final String family;
        final String genus;

        public Frog(long id, String name, String family, String genus) {
            this.id = id;
            this.name = name;
            this.family = family;
            this.genus = genus;
        }
    }

    /**
     * Used as the assertion message supplier, so the report is logged only when an assertion
     * fails.
     */
    private static String printMetrics(String message) {
        MetricsHelper.reportToLog(mds);
        return message;
    }
}
