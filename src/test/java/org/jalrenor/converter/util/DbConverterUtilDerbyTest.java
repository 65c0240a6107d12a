package org.jalrenor.converter.util;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jalrenor.converter.DbConverter;
import org.jalrenor.converter.DbConverterExecutionException;
import org.jalrenor.converter.DbDetails;
import org.jalrenor.converter.DbSchemaVersionLogDao;
import org.jalrenor.converter.DbVersion;
import org.jalrenor.converter.model.ConverterApplyStatus;
import org.jalrenor.converter.model.ConverterExecutionType;
import org.jalrenor.converter.model.SchemaVersionLog;
import org.jalrenor.converter.predefined.StatementDbConverter;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JdbcHelper;
import org.jalrenor.storage.test.TestInfra;
import org.junit.jupiter.api.Test;

import static org.jalrenor.converter.util.PreDefinedConditions.executeUnconditional;
import static org.jalrenor.converter.util.PreDefinedConditions.tableExists;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * As a caller runs it: versioned converters on Derby with their history in schema_change_log.
 */
class DbConverterUtilDerbyTest {

    record Version(String name, String version, String description, ConverterExecutionType type,
                   DbConverter converter, String systemVersion) implements DbVersion {
        /**
         * Name and version are the same string, e.g. "v1", and the description comes from the
         * converter.
         */
        Version(String version, DbConverter converter) {
            this(version, version, converter.description(), ConverterExecutionType.SEQ_SYNC, converter, "7.0");
        }
    }

    @Test
    void convertersRecordTheirHistory() throws Exception {
        // frogs exists beforehand so that v4 would have something to drop if it ran.
        try (TestInfra infra = TestInfra.prepare(getClass(), "CREATE TABLE frogs (id BIGINT NOT NULL);")) {
            JdbcHelper jdbcHelper = new JdbcHelper(infra.getDataSource());
            DbDetails dbDetails = new DbDetails(jdbcHelper, DbType.DERBY);
            DbVersion create = new Version("v1", new StatementDbConverter(
                    "CREATE TABLE toads (id BIGINT NOT NULL);", "create toads", executeUnconditional()));
            DbVersion addColumn = new Version("v2", PreDefinedConverters.addColumn(ColumnDefinition.builder()
                    .tableName("toads").columnName("name").type(DbColumnType.VARCHAR).size(64).build()));
            // newts never exists, so the condition is false and v3 is recorded SKIPPED without
            // running.
            DbVersion notNeeded = new Version("v3", new StatementDbConverter(
                    "DROP TABLE newts;", "drop newts", tableExists("newts")));
            // v4 is also passed as the first array below, which, as the assertions show, records
            // it SKIPPED without running.
            DbVersion skipped = new Version("v4", new StatementDbConverter(
                    "DROP TABLE frogs;", "drop frogs", executeUnconditional()));
            // The table missing does not exist, so v5 fails and stops the run.
            DbVersion failing = new Version("v5", new StatementDbConverter(
                    "INSERT INTO missing VALUES (1);", "insert into missing", executeUnconditional()));
            // v6 comes after the failure and never runs, so it gets no log row.
            DbVersion afterFailure = new Version("v6", new StatementDbConverter(
                    "DROP TABLE toads;", "drop toads", executeUnconditional()));
            DbVersion[] all = {create, addColumn, notNeeded, skipped, failing, afterFailure};

            assertThrows(DbConverterExecutionException.class, () -> DbConverterUtil.calculateAndExecute(
                    dbDetails, new DbVersion[]{skipped}, all, "7.1", "server1"));

            Map<String, SchemaVersionLog> logs = new DbSchemaVersionLogDao(jdbcHelper, DbType.DERBY).getAllConverters()
                    .stream().collect(Collectors.toMap(SchemaVersionLog::getVersion, log -> log));
            assertEquals(ConverterApplyStatus.COMPLETED, logs.get("v1").getStatus());
            assertEquals(ConverterApplyStatus.COMPLETED, logs.get("v2").getStatus());
            assertEquals(ConverterApplyStatus.SKIPPED, logs.get("v3").getStatus());
            assertEquals(ConverterApplyStatus.SKIPPED, logs.get("v4").getStatus());
            assertEquals(ConverterApplyStatus.FAILED, logs.get("v5").getStatus());
            assertEquals(5, logs.size(), "execution stops at the failure");
            // The count query only succeeds while frogs exists; it has no rows.
            assertEquals(0, jdbcHelper.executeSelectCount("SELECT COUNT(*) FROM frogs"), "the skipped version did not drop it");
            try (var rs = jdbcHelper.executeSelect("SELECT error_message FROM schema_change_log WHERE version = ?", "v5")) {
                assertTrue(rs.next());
                // Derby upper-cases unquoted names, so its error message says MISSING.
                assertTrue(rs.getString(1).contains("MISSING"), rs.getString(1));
            }

            // a second run repeats nothing that completed: only the failed version and the one after it remain
            assertEquals(List.of(failing, afterFailure),
                    DbConverterUtil.calculateDbVersionsForExecution(dbDetails, "server1", new DbVersion[0], all));
        }
    }

    @Test
    void existingPrimaryKeyIsSkippedAndTextIsStoredAsGiven() throws Exception {
        try (TestInfra infra = TestInfra.prepare(getClass(),
                "CREATE TABLE frogs (id BIGINT NOT NULL, name VARCHAR(64), CONSTRAINT frogs_pk PRIMARY KEY (id));")) {
            JdbcHelper jdbcHelper = new JdbcHelper(infra.getDataSource());
            DbDetails dbDetails = new DbDetails(jdbcHelper, DbType.DERBY);
            // frogs already has frogs_pk, so v1 is recorded SKIPPED instead of failing on a second
            // primary key.
            DbVersion addPrimaryKey = new Version("v1", PreDefinedConverters.addConstraintPrimaryKey("frogs", "frogs_pk", "id"));
            DbVersion insert = new Version("v2", new StatementDbConverter(
                    "INSERT INTO frogs VALUES (1, 'Grenouillère');", "insert a frog", executeUnconditional()));

            DbConverterUtil.calculateAndExecute(dbDetails, new DbVersion[0], new DbVersion[]{addPrimaryKey, insert}, "7.1", "server1");

            // Sorted by version so the check does not rely on the order the DAO returns rows in.
            assertEquals(List.of(ConverterApplyStatus.SKIPPED, ConverterApplyStatus.COMPLETED),
                    new DbSchemaVersionLogDao(jdbcHelper, DbType.DERBY).getAllConverters().stream()
                            .sorted(Comparator.comparing(SchemaVersionLog::getVersion)).map(SchemaVersionLog::getStatus).toList());
            try (var rs = jdbcHelper.executeSelect("SELECT name FROM frogs")) {
                assertTrue(rs.next());
                assertEquals("Grenouillère", rs.getString(1));
            }
        }
    }
}
