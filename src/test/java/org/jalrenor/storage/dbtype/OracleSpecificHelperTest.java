/*
 * Checks that OracleSpecificHelper expands a batch insert into Oracle's INSERT ALL form, one INTO
 * clause per row, closed by a SELECT from dual.
 */
package org.jalrenor.storage.dbtype;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class OracleSpecificHelperTest {
    @Test
    public void testGetInsertMultipleValuesSql() {
        // A count of 5 repeats the given table-and-columns text and its values placeholder five
        // times, each INTO clause wrapped in single spaces.
        String res = new OracleSpecificHelper().getInsertMultipleValuesSql("access_users (name, pass)", "(?, ?)", 5);

        Assertions.assertEquals(res, "INSERT ALL " +
                " INTO access_users (name, pass) VALUES (?, ?) " +
                " INTO access_users (name, pass) VALUES (?, ?) " +
                " INTO access_users (name, pass) VALUES (?, ?) " +
                " INTO access_users (name, pass) VALUES (?, ?) " +
                " INTO access_users (name, pass) VALUES (?, ?) " +
                "SELECT * FROM dual");
    }
}
