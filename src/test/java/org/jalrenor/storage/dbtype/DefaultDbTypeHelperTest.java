/*
 * Checks the exact SQL text DefaultDbTypeHelper builds for multi-column lookups, so the spacing,
 * keyword order and parameter-count rules in its output are all part of what these string
 * comparisons pin down.
 */
package org.jalrenor.storage.dbtype;

import com.google.common.collect.ImmutableList;

import java.util.Collections;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class DefaultDbTypeHelperTest {
    @Test
    public void testGetQueryMultipleColumnsMultipleValuesSql() {
        DefaultDbTypeHelper helper = new DefaultDbTypeHelper();
        // Two columns and four parameters give two ( col1 = ? AND col2 = ? ) groups joined by OR;
        // the double space is the input's trailing space followed by the one before the first
        // group.
        String actual = helper.getQueryMultipleColumnsMultipleValuesSql("*", "tbl WHERE ", ImmutableList.of("col1","col2"), 4);
        Assertions.assertEquals(actual,"SELECT * FROM tbl WHERE  ( col1 = ? AND col2 = ? ) OR ( col1 = ? AND col2 = ? )");

    }

    @Test
    public void testGetQueryMultipleColumnsMultipleBadArgs() {
        // The amount of query parameters must be a multiple of the amount of columns.
        // col1 col2
        //  v    v
        // (? AND ?)*n  ---> one entity: (?, ?)
        Assertions.assertThrows(IllegalArgumentException.class,  () ->
        {
            DefaultDbTypeHelper helper = new DefaultDbTypeHelper();
            // Three parameters over two columns leave one parameter without a full group, so the
            // helper throws instead of building a partial group.
            helper.getQueryMultipleColumnsMultipleValuesSql("*", "tbl WHERE ", ImmutableList.of("col1","col2"), 3);
        });

    }

    @Test
    public void testGetQueryMultipleColumnsMultipleValuesSqlThreeColumns() {
        DefaultDbTypeHelper helper = new DefaultDbTypeHelper();
        // Nine parameters over three columns give 9 / 3 = 3 groups, each listing all three
        // columns.
        String actual = helper.getQueryMultipleColumnsMultipleValuesSql("*", "tbl WHERE ", ImmutableList.of("col1","col2", "col3"), 9);
        Assertions.assertEquals(actual,"SELECT * FROM tbl WHERE  ( col1 = ? AND col2 = ? AND col3 = ? ) OR ( col1 = ? AND col2 = ? AND col3 = ? ) OR ( col1 = ? AND col2 = ? AND col3 = ? )");

    }

    @Test
    public void testGetQueryMultipleColumnsWithInClauseSqlThreeColumns() {
        DefaultDbTypeHelper helper = new DefaultDbTypeHelper();
        // Here the column group appears only once, and the count of 9 sets how many placeholders
        // the IN list gets rather than how many groups there are.
        String actual = helper.getQueryMultiColumnsMultiValuesAndInClauseSql("a, b", "tbl", "?", "col4", 9, ImmutableList.of("col1","col2", "col3"));

        Assertions.assertEquals(actual,"SELECT a, b FROM tbl WHERE ( col1 = ? AND col2 = ? AND col3 = ? ) AND col4 IN (?, ?, ?, ?, ?, ?, ?, ?, ?)");
    }

    @Test
    public void testGetQueryMultipleColumnsWithInClauseSqlTNoColumns() {
        DefaultDbTypeHelper helper = new DefaultDbTypeHelper();
        // There are 5 entities each with 1 columns, therefore we require 5 query parameters.
        String actual = helper.getQueryMultiColumnsMultiValuesAndInClauseSql("a, b", "tbl", "?", "col", 5, Collections.emptyList());

        // With no columns, the equality group and its AND are left out, leaving only the IN
        // clause.
        Assertions.assertEquals(actual,"SELECT a, b FROM tbl WHERE col IN (?, ?, ?, ?, ?)");
    }
}
