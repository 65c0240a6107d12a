/*
 * Checks that building a VARCHAR column definition with size 4001, one over the 4000 limit quoted
 * in the error, fails with IllegalArgumentException naming the column.
 */
package org.jalrenor.converter.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ColumnDefinitionTest {

    @Test
    void builder() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> ColumnDefinition.builder().tableName("table").columnName("column").type(DbColumnType.VARCHAR).size(4001).build());
        assertEquals("Oracle DB has limitation '4000' please align size of the column 'column' with it", e.getMessage());
    }


}
