/*
 * Splits a UTF-8 SQL script into statements and runs them one by one through a single Statement,
 * committing after each one when auto-commit is off. A statement ends only where a trimmed line
 * ends with the delimiter, so a delimiter in the middle of a line does not split it. The delimiter
 * is stripped before the statement runs.
 */
package org.jalrenor.storage.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Runs SQL scripts: a statement ends on a line that ends with the delimiter, and each statement is committed
 * unless the connection commits by itself. Empty lines and lines starting with "--" are skipped.
 */
@Slf4j
@UtilityClass
public class DbStatementUtils {

    private static final String DEFAULT_DELIMITER = ";";

    public static void executeSqlStream(Connection con, InputStream sqlStream) throws SQLException, IOException {
        executeSqlStream(con, sqlStream, null);
    }

    public static void executeSqlStream(Connection con, InputStream sqlStream, String delimiter)
            throws SQLException, IOException {
        String end = delimiter == null ? DEFAULT_DELIMITER : delimiter;
        BufferedReader reader = new BufferedReader(new InputStreamReader(sqlStream, StandardCharsets.UTF_8));
        StringBuilder sql = new StringBuilder();
        try (Statement statement = con.createStatement()) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                // Only whole lines that start with "--" are dropped; a comment after code on the
                // same line stays in the statement text.
                if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                    continue;
                }
                sql.append(trimmed).append('\n');
                if (trimmed.endsWith(end)) {
                    String toExecute = sql.toString().trim();
                    // Removes only the closing delimiter; for example "DROP TABLE t;" runs as
                    // "DROP TABLE t".
                    toExecute = toExecute.substring(0, toExecute.length() - end.length());
                    log.debug("Executing: {}", toExecute);
                    statement.execute(toExecute);
                    if (!con.getAutoCommit()) {
                        con.commit();
                    }
                    // Clears the buffer for the next statement; lines after the last delimiter
                    // stay buffered and never run.
                    sql.setLength(0);
                }
            }
        }
    }
}
