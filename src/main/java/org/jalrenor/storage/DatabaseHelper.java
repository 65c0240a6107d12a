package org.jalrenor.storage;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Helper interface for performing SQL operations.
 */
public interface DatabaseHelper {

    /**
     * Executes a SELECT query and returns a long result.
     * @param query The SQL query string with optional placeholders
     * @param params Query parameters to replace placeholders
     * @return The long value returned by the query
     * @throws SQLException if a database error occurs
     */
    long executeSelectLong(String query, Object... params) throws SQLException;

    /**
     * Executes a SELECT query and returns the resulting ResultSet.
     * @param query The SQL query string with optional placeholders
     * @param params Query parameters to replace placeholders
     * @return The ResultSet containing query results
     * @throws SQLException if a database error occurs
     */
    ResultSet executeSelect(String query, Object... params) throws SQLException;

    /**
     * Executes an UPDATE, INSERT, or DELETE query.
     * @param query The SQL query string with optional placeholders
     * @param params Query parameters to replace placeholders
     * @return The number of rows affected by the query
     * @throws SQLException if a database error occurs
     */
    int executeUpdate(String query, Object... params) throws SQLException;
}
