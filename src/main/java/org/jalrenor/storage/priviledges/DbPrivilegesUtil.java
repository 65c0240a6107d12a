package org.jalrenor.storage.priviledges;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Tries the privileges for real: creates a parent and a child table (the {@code <suffix>} in their DDL becomes a
 * unique suffix), then drops both.
 */
@Slf4j
@UtilityClass
public class DbPrivilegesUtil {

    private static final String SUFFIX = "<suffix>";

    public static boolean isSufficientPrivileges(Connection con, String caller, String createTable1, String createTable2) {
        return isSufficientPrivileges(con, caller, createTable1, createTable2, false);
    }

    /**
     * @param rollbackOnFailure roll the transaction back after a failed statement, for databases (PostgreSQL) that
     *                          refuse every later statement of a failed transaction
     */
    public static boolean isSufficientPrivileges(Connection con, String caller, String createTable1, String createTable2,
            boolean rollbackOnFailure) {
        // Eight characters of a random UUID, so concurrent checks do not clash on table names.
        String suffix = "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        try (Statement statement = con.createStatement()) {
            // The DDL must name its tables t1<suffix> and t2<suffix>. The child table t2 is
            // dropped first, then its parent t1.
            statement.execute(toSql(createTable1, suffix));
            statement.execute(toSql(createTable2, suffix));
            statement.execute("DROP TABLE t2" + suffix);
            statement.execute("DROP TABLE t1" + suffix);
            // Commits only when auto-commit is off.
            if (!con.getAutoCommit()) {
                con.commit();
            }
            return true;
        } catch (SQLException e) {
            log.error("{}: the database user lacks privileges to create tables: {}", caller, e.getMessage());
            // For PostgreSQL, without this rollback the connection refuses every later statement.
            if (rollbackOnFailure) {
                try {
                    if (!con.getAutoCommit()) {
                        con.rollback();
                    }
                } catch (SQLException rollbackError) {
                    log.debug("Rollback failed", rollbackError);
                }
            }
            return false;
        }
    }

    private static String toSql(String ddl, String suffix) {
        String sql = ddl.replace(SUFFIX, suffix).trim();
        // JDBC takes one statement without the script delimiter
        return sql.endsWith(";") ? sql.substring(0, sql.length() - 1) : sql;
    }
}
