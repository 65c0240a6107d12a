/*
 * Declares the database-specific operations the storage layer depends on: building SQL strings
 * that insert, delete or query several value sets in one statement, each sized by a count of value
 * sets, and running an update through a caller-supplied JDBC Statement.
 */
package org.jalrenor.storage.dbtype;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;

public interface DbSpecificHelper {
    String getInsertMultipleValuesSql(String tableAndFields, String valuesSql, int numberOfValues);

    String getDeleteMultipleValuesSql(String tableAndFields, String valuesSql, int numberOfValues);

    /**
     * Unlike the single-column delete, it takes the condition columns as a list instead of a
     * prepared values fragment.
     */
    String getDeleteMultipleColumnsMultipleValuesSql(String tableAndOtherConditions, List<String> conditionColumns,
                                                     int numberOfValues);

    String getQueryMultipleValuesSql(String returnedValues, String tableAndFields, String valuesSql, int numberOfValues);

    String getQueryMultipleColumnsMultipleValuesSql(String returnedValues, String tableAndOtherFields,
                                                    List<String> conditionColumns, int numberOfValues);

    /**
     * Combines matching rows on several columns with an IN clause on one field, whose size is
     * given separately.
     */
    String getQueryMultiColumnsMultiValuesAndInClauseSql(String returnedValues, String table, String valuesSql,
                                                         String inClauseFieldName, int inClauseNumberOfValues, Collection<String> columnNames);

    /**
     * Failures surface to the caller as SQLException.
     */
    void executeUpdateQuery(String query, Statement statement) throws SQLException;
}
