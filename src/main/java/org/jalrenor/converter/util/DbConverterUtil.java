/*
 * Decides which converters still have to run against a database and runs them, recording each in
 * the schema version log through DbSchemaVersionLogDao. calculateAndExecute chains the two public
 * steps. calculateDbVersionsForExecution creates the log table and its error column if missing,
 * logs the skipped versions and filters the full list. executeConverters then runs the remaining
 * versions in list order and stops at the first failure. Each step builds its own DAO from the
 * same DbDetails, and executeConverters does not create the table itself.
 */
package org.jalrenor.converter.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.converter.DbConverterExecutionException;
import org.jalrenor.converter.DbConverterResult;
import org.jalrenor.converter.DbDetails;
import org.jalrenor.converter.DbSchemaVersionLogDao;
import org.jalrenor.converter.DbVersion;
import org.jalrenor.converter.model.ChangeLogContext;
import org.jalrenor.converter.model.ConverterApplyStatus;
import org.jalrenor.converter.model.SchemaVersionLog;

@UtilityClass
@Slf4j
public class DbConverterUtil {

    public static List<DbVersion> calculateDbVersionsForExecution(DbDetails dbDetails, String serverId, DbVersion[] skippedConvertersVersions, DbVersion[] allConvertersVersions) throws DbConverterExecutionException, SQLException {
        DbSchemaVersionLogDao dbSchemaVersionLogDao = new DbSchemaVersionLogDao(dbDetails.getJdbcHelper(), dbDetails.getDbType());
        dbSchemaVersionLogDao.createSchemaTableIfNotExists();
        // adds the error message column to schema version tables that were created without it
        dbSchemaVersionLogDao.createErrorMessageColumnIfNotExists();
        // Versions logged as COMPLETED or SKIPPED count as done. A version logged with any other
        // status, such as STARTED or FAILED, stays eligible to run again.
        final Set<String> completedConvertersVersions = dbSchemaVersionLogDao
                .getConvertersWithStatus(ConverterApplyStatus.COMPLETED, ConverterApplyStatus.SKIPPED)
                .stream()
                .map(SchemaVersionLog::getVersion)
                .collect(Collectors.toSet());
        for (DbVersion dbVersion : skippedConvertersVersions) {
            // avoid over writing older entries
            if (!completedConvertersVersions.contains(dbVersion.version())) {
                log.info("Converter {} refers to system version {} and should be skipped for source artifactory version",
                        dbVersion.version(), dbVersion.systemVersion());
                // A skipped version is logged with its own system version in the Artifactory
                // version slot and added to the set, so the filter below drops it. For example,
                // with all = [v1, v2, v3], v1 completed and skipped = [v2], only [v3] is returned.
                saveVersionSchemaLog(dbVersion.systemVersion(), serverId, dbSchemaVersionLogDao, ConverterApplyStatus.SKIPPED, dbVersion);
                completedConvertersVersions.add(dbVersion.version());
            }
        }
        // The order of allConvertersVersions is kept, and that order is the execution order.
        return Arrays.stream(allConvertersVersions)
                .filter(dbVersion -> !completedConvertersVersions.contains(dbVersion.version()))
                .collect(Collectors.toList());
    }

    public static void executeConverters(DbDetails dbDetails, List<DbVersion> dbVersions, String artifactoryVersion, String serverId)
            throws DbConverterExecutionException, SQLException {
        DbSchemaVersionLogDao dbSchemaVersionLogDao = new DbSchemaVersionLogDao(dbDetails.getJdbcHelper(), dbDetails.getDbType());
        for (DbVersion dbVersion : dbVersions) {
            // STARTED is written before the converter runs. If a row for this version already
            // exists, for example a FAILED one, saveVersionSchemaLog leaves it alone and only the
            // status update below changes it.
            SchemaVersionLog savedVersionLog = saveVersionSchemaLog(artifactoryVersion, serverId, dbSchemaVersionLogDao, ConverterApplyStatus.STARTED, dbVersion);

            DbConverterResult result;
            // Each converter gets a fresh connection from the data source. The ChangeLogContext is
            // closed once convert returns or throws.
            Connection connection = dbDetails.getJdbcHelper().getDataSource().getConnection();
            try (ChangeLogContext changeLogContext = new ChangeLogContext(connection, dbDetails.getDbType(), dbVersion)) {
                result = dbVersion.converter().convert(changeLogContext);
            }
            // The status the converter reported is stored even when it is FAILED, so the log
            // reflects the failure before the exception is thrown. Converters after a failed one
            // are not started.
            dbSchemaVersionLogDao.updateStatus(savedVersionLog.getVersion(), result.getStatus());
            if (result.getStatus() == ConverterApplyStatus.FAILED) {
                // The stored message comes from the cause of the result's exception, so a FAILED
                // result must carry an exception that has a cause.
                dbSchemaVersionLogDao.updateErrorMessage(dbVersion.version(), result.getException().getCause().getMessage());
                throw new DbConverterExecutionException(dbVersion, result.getException());
            }
        }
    }


    @NonNull
    private static SchemaVersionLog saveVersionSchemaLog(String artifactoryVersion, String serverId, DbSchemaVersionLogDao dbSchemaVersionLogDao, ConverterApplyStatus status, DbVersion dbVersion) throws SQLException {
        // The start and end timestamps both take the current time. The row is inserted only when
        // no entry exists for the version. The new object is returned either way, so callers use
        // its version even when the stored row is older.
        SchemaVersionLog schemaVersionLog = new SchemaVersionLog(dbVersion.version(), dbVersion.description(), System.currentTimeMillis(), System.currentTimeMillis(), status, dbVersion.type(), artifactoryVersion, dbVersion.systemVersion(), serverId);
        if (!dbSchemaVersionLogDao.exists(schemaVersionLog.getVersion())) {
            dbSchemaVersionLogDao.save(schemaVersionLog);
        }
        return schemaVersionLog;
    }

    /**
     * Calculate and execute converters one by one.
     * Execute converter by one and save result in SCHEMA_VERSION_LOG table.
     *
     * @param dbDetails   - database details for jdbcHelper
     * @param skippedConvertersVersions - converters versions that could be skipped and not executed
     * @param allConvertersVersions   - array of converters to run
     * @param artifactoryVersion - converter will be execute on Artifactory version
     * @param serverId           - server id - will be saved in log table
     */
    public static void calculateAndExecute(DbDetails dbDetails, DbVersion[] skippedConvertersVersions, DbVersion[] allConvertersVersions, String artifactoryVersion, String serverId) throws DbConverterExecutionException, SQLException {
        List<DbVersion> dbVersionsForExecution = calculateDbVersionsForExecution(dbDetails, serverId, skippedConvertersVersions, allConvertersVersions);
        executeConverters(dbDetails, dbVersionsForExecution, artifactoryVersion, serverId);
    }
}
