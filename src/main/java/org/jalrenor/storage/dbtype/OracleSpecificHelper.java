package org.jalrenor.storage.dbtype;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Oracle has no multi-row VALUES list: several rows are inserted with INSERT ALL.
 */
public class OracleSpecificHelper extends DefaultDbTypeHelper {

    @Override
    public String getInsertMultipleValuesSql(String tableAndFields, String valuesSql, int numberOfValues) {
        // With "t (a, b)", "(?, ?)" and 2, this gives "INSERT ALL  INTO t (a, b) VALUES (?, ?)
        // INTO t (a, b) VALUES (?, ?) SELECT * FROM dual".
        return "INSERT ALL " +
                IntStream
                        .range(0, numberOfValues)
                        .mapToObj(i -> " INTO " + tableAndFields + " VALUES " + valuesSql + " ")
                        .collect(Collectors.joining()) +
                "SELECT * FROM dual";
    }
}
