/*
 * Builds generic SQL text for batched statements by repeating a caller-supplied placeholder
 * fragment a given number of times and joining the copies with commas or OR. Callers pass table
 * names and any WHERE prefix inside the string arguments. The returned SQL still holds ?
 * placeholders for the caller to bind in order. buildWhereClause turns a column list into one
 * parenthesized AND group per set of values.
 */
package org.jalrenor.storage.dbtype;

import com.amazonaws.util.CollectionUtils;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DefaultDbTypeHelper implements DbSpecificHelper {

    @Override
    public String getInsertMultipleValuesSql(String tableAndFields, String valuesSql, int numberOfValues) {
        // For example ("t (a, b)", "(?, ?)", 2) gives INSERT INTO t (a, b) VALUES (?, ?), (?, ?).
        return "INSERT INTO " + tableAndFields + " VALUES " +
                IntStream
                        .range(0, numberOfValues)
                        .mapToObj(i -> valuesSql)
                        .collect(Collectors.joining(", "));
    }

    @Override
    public String getDeleteMultipleValuesSql(String tableAndFields, String valuesSql, int numberOfValues) {
        // tableAndFields must end with the compared column, as in "t WHERE id", since only IN
        // (...) is appended after it.
        return "DELETE FROM " + tableAndFields + " IN (" +
                IntStream
                        .range(0, numberOfValues)
                        .mapToObj(i -> valuesSql)
                        .collect(Collectors.joining(", ")) + ")";
    }

    @Override
    public String getDeleteMultipleColumnsMultipleValuesSql(String tableAndOtherConditions, List<String> conditionColumns, int numberOfValues) {
        // tableAndOtherConditions must end with a keyword such as WHERE, because the OR groups are
        // appended directly after it.
        return "DELETE FROM " + tableAndOtherConditions + " " + buildWhereClause(conditionColumns, numberOfValues);
    }

    @Override
    public String getQueryMultipleValuesSql(String returnedValues, String tableAndFields, String valuesSql, int numberOfValues) {
        String values = IntStream
                .range(0, numberOfValues)
                .mapToObj(i -> valuesSql)
                .collect(Collectors.joining(", "));
        return "SELECT " + returnedValues + " FROM " + tableAndFields + " IN (" + values + ")";
    }

    @Override
    public String getQueryMultipleColumnsMultipleValuesSql(String returnedValues, String tableAndOtherFields, List<String> conditionColumns, int numberOfValues) {
        return "SELECT " + returnedValues + " FROM " + tableAndOtherFields + " " + buildWhereClause(conditionColumns, numberOfValues);
    }

    @Override
    public String getQueryMultiColumnsMultiValuesAndInClauseSql(String returnedValues, String table, String valuesSql, String inClauseFieldName, int inClauseNumberOfValues, Collection<String> columnNames) {
        String values = IntStream
                .range(0, inClauseNumberOfValues)
                .mapToObj(i -> valuesSql)
                .collect(Collectors.joining(", "));
        // Passing columnNames.size() as the value count makes exactly one AND group, e.g. [a, b]
        // gives ( a = ? AND b = ? ) AND before the IN list; null or empty columns drop this part.
        String columnsWhere = CollectionUtils.isNullOrEmpty(columnNames) ? "" : buildWhereClause(columnNames, columnNames.size()) + " AND ";
        return "SELECT " + returnedValues + " FROM " + table +
                " WHERE " + columnsWhere + inClauseFieldName + " IN (" + values + ")";
    }

    @Override
    public void executeUpdateQuery(String query, Statement statement) throws SQLException {
        log.debug("Executing query: {}", query);
        statement.executeUpdate(query);
    }

    private String buildWhereClause(Collection<String> conditionColumns, int numberOfValues) {
        // Each group binds one value per column, so the count must divide evenly; an empty column
        // list makes the modulo throw ArithmeticException instead.
        if (numberOfValues % conditionColumns.size() != 0) {
            throw new IllegalArgumentException("numberOfValues % conditionColumns.size() should be 0");
        }
        String line = "( " + String.join(" = ? AND ", conditionColumns) + " = ? )";
        // E.g. columns [a, b] with 4 values give ( a = ? AND b = ? ) OR ( a = ? AND b = ? ); 0
        // values give an empty string.
        return IntStream
                .range(0, numberOfValues / conditionColumns.size())
                .mapToObj(i -> line)
                .collect(Collectors.joining(" OR "));
    }
}
