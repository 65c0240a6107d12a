/*
 * Checks how SqlDaoHelper splits a list of IN-clause values into batched SELECTs, and how it reads
 * and validates its batch size, whether given as an int or as a Supplier. Mocks stand in for
 * JdbcHelper, the data source, the connection and an empty result set, so each test inspects only
 * the SQL text and bind values passed to executeSelect. Each test builds its own helper; the
 * supplier tests expect exactly the same statements as the fixed-size ones.
 */
package org.jalrenor.storage;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.jalrenor.storage.dbtype.DefaultDbTypeHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mock;

import static org.jalrenor.storage.DbType.DERBY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mockito.MockitoAnnotations.openMocks;

class SqlDaoHelperTest {
    @Mock
    JdbcHelper helper;
    @Mock
    JFrogDataSource dataSource;
    @Mock
    Connection connection;
    @Mock
    ResultSet emptyResultSet;
    /**
     * Set to return 3 in setup, so the supplier-based tests match the fixed batch size of 3 used
     * elsewhere.
     */
    Supplier<Integer> batchSize;

    @BeforeEach
    public void setup() throws SQLException {
        openMocks(this);
        // With next() false, any row-reading loop ends at once, so results are empty and only the
        // issued queries matter.
        when(emptyResultSet.next()).thenReturn(false);
        when(helper.getDataSource()).thenReturn(dataSource);
        // A real DefaultDbTypeHelper instead of a mock, so anything the DAO asks of it gets real
        // answers rather than Mockito defaults.
        when(helper.getDbSpecificHelper(any())).thenReturn(new DefaultDbTypeHelper());
        // Every select, whatever its SQL, returns the same empty result set.
        when(helper.executeSelect(any(), any())).thenReturn(emptyResultSet);
        when(dataSource.getConnection()).thenReturn(connection);
        batchSize = () -> 3;
    }

    @Test
    void testFindByMultiColumnAndInClauseWithPagination() throws SQLException {
        SqlDaoHelper<String> daoHelper = new SqlDaoHelper<>(helper, DERBY, "table2",  r -> r.getString("column"), 3);
        // Four IN values with a batch size of 3 split into chunks [1,2,3] and [4], so two queries
        // are expected, each rebinding a..d first.
        daoHelper.findByMultiColumnAndInClauseWithPagination("col1", "table2", List.of("col1", "col2", "col3", "col4"), List.of("a", "b", "c", "d"), "col1", List.of("1", "2", "3", "4"));

        // The equality conditions are grouped in parentheses and bound before the IN placeholders,
        // whose count equals the chunk size.
        verify(helper, times(1)).executeSelect(eq("SELECT col1 FROM table2 WHERE ( col1 = ? AND col2 = ? AND col3 = ? AND col4 = ? ) AND col1 IN (?, ?, ?)"),
                eq("a"), eq("b"), eq("c"), eq("d"), eq("1"), eq("2"), eq("3"));
        verify(helper, times(1)).executeSelect(eq("SELECT col1 FROM table2 WHERE ( col1 = ? AND col2 = ? AND col3 = ? AND col4 = ? ) AND col1 IN (?)"),
                eq("a"), eq("b"), eq("c"), eq("d"), eq("4"));
    }

    @Test
    void testFindByEmptyMultiColumnAndInClauseWithPagination() throws SQLException {
        SqlDaoHelper<String> daoHelper = new SqlDaoHelper<>(helper, DERBY, "table2",  r -> r.getString("column"), 3);
        // With no equality columns, the parenthesized group and its AND drop out, leaving only the
        // IN clause.
        daoHelper.findByMultiColumnAndInClauseWithPagination("col1", "table2", Collections.emptyList(), Collections.emptyList(), "col1", List.of("1", "2", "3", "4"));

        verify(helper, times(1)).executeSelect(eq("SELECT col1 FROM table2 WHERE col1 IN (?, ?, ?)"),
                eq("1"), eq("2"), eq("3"));
        verify(helper, times(1)).executeSelect(eq("SELECT col1 FROM table2 WHERE col1 IN (?)"),
                eq("4"));
    }

    @Test
    void testFindByMultiColumnAndEmptyInClauseWithPagination() throws SQLException {
        SqlDaoHelper<String> daoHelper = new SqlDaoHelper<>(helper, DERBY, "table2",  r -> r.getString("column"), 3);
        daoHelper.findByMultiColumnAndInClauseWithPagination("col1", "table2", List.of("col1", "col2", "col3", "col4"), List.of("a", "b", "c", "d"), "col1", Collections.emptyList());

        // An empty IN list yields no query at all, even with equality columns present.
        verify(helper, times(0)).executeSelect(any(), any());
    }

    @Test
    void testFindByFieldWithPagination() throws SQLException {
        SqlDaoHelper<String> daoHelper = new SqlDaoHelper<>(helper, DERBY, "table2",  r -> r.getString("column"), 3);
        // Four values at batch size 3 give two selects; only the count is checked, since Set
        // iteration order does not fix the bind order.
        daoHelper.findByFieldWithPagination("col1", "table2", Set.of("col1", "col2", "col3", "col4"));

        verify(helper, times(2)).executeSelect(any(), any());
    }

    @Test
    void testFindByMultiColumnQueryWithPagination() throws SQLException {
        SqlDaoHelper<String> daoHelper = new SqlDaoHelper<>(helper, DERBY, "table2",  r -> r.getString("column"), 10);
        // Batch size 10 and no IN list to split, so the four column conditions go out in one
        // select.
        daoHelper.findByMultiColumnQueryWithPagination("col1", "table2", List.of("col1", "col2", "col3", "col4"), List.of("a", "b", "c", "d"));

        verify(helper, times(1)).executeSelect(any(), any());
    }

    @Test
    void testFindByMultiColumnAndInClauseWithPaginationSupplierBatchSize() throws SQLException {
        // Same inputs and expectations as the fixed-size test, showing the Supplier is read to get
        // 3.
        SqlDaoHelper<String> daoHelper = new SqlDaoHelper<>(helper, DERBY, "table2",  r -> r.getString("column"), batchSize);
        daoHelper.findByMultiColumnAndInClauseWithPagination("col1", "table2", List.of("col1", "col2", "col3", "col4"), List.of("a", "b", "c", "d"), "col1", List.of("1", "2", "3", "4"));

        verify(helper, times(1)).executeSelect(eq("SELECT col1 FROM table2 WHERE ( col1 = ? AND col2 = ? AND col3 = ? AND col4 = ? ) AND col1 IN (?, ?, ?)"),
                eq("a"), eq("b"), eq("c"), eq("d"), eq("1"), eq("2"), eq("3"));
        verify(helper, times(1)).executeSelect(eq("SELECT col1 FROM table2 WHERE ( col1 = ? AND col2 = ? AND col3 = ? AND col4 = ? ) AND col1 IN (?)"),
                eq("a"), eq("b"), eq("c"), eq("d"), eq("4"));
    }

    @Test
    void testFindByEmptyMultiColumnAndInClauseWithPaginationSupplierBatchSize() throws SQLException {
        SqlDaoHelper<String> daoHelper = new SqlDaoHelper<>(helper, DERBY, "table2",  r -> r.getString("column"), batchSize);
        daoHelper.findByMultiColumnAndInClauseWithPagination("col1", "table2", Collections.emptyList(), Collections.emptyList(), "col1", List.of("1", "2", "3", "4"));

        verify(helper, times(1)).executeSelect(eq("SELECT col1 FROM table2 WHERE col1 IN (?, ?, ?)"),
                eq("1"), eq("2"), eq("3"));
        verify(helper, times(1)).executeSelect(eq("SELECT col1 FROM table2 WHERE col1 IN (?)"),
                eq("4"));
    }

    @Test
    void testFindByMultiColumnAndEmptyInClauseWithPaginationSupplierBatchSize() throws SQLException {
        SqlDaoHelper<String> daoHelper = new SqlDaoHelper<>(helper, DERBY, "table2",  r -> r.getString("column"), batchSize);
        daoHelper.findByMultiColumnAndInClauseWithPagination("col1", "table2", List.of("col1", "col2", "col3", "col4"), List.of("a", "b", "c", "d"), "col1", Collections.emptyList());

        verify(helper, times(0)).executeSelect(any(), any());
    }

    @Test
    void testGetBatchSize() {
        SqlDaoHelper<String> daoHelper = new SqlDaoHelper<>(helper, DERBY, "table2",  r -> r.getString("column"), 3);
        // The int given to the constructor is returned as is.
        assertEquals(3, daoHelper.getBatchSize());
    }

    @Test
    void testGetBatchSizeAsASupplier() {
        SqlDaoHelper<String> daoHelper = new SqlDaoHelper<>(helper, DERBY, "table2",  r -> r.getString("column"), () -> 1);
        // The value comes from calling the Supplier.
        assertEquals(1, daoHelper.getBatchSize());
    }

    @Test
    void testGetBatchSizeAsASupplierNullThrows() {
        SqlDaoHelper<String> daoHelper = new SqlDaoHelper<>(helper, DERBY, "table2",  r -> r.getString("column"), () -> null);
        // Construction succeeds with a null-returning Supplier; the IllegalArgumentException
        // arises only when getBatchSize reads it.
        assertThrows(IllegalArgumentException.class, daoHelper::getBatchSize);
    }

    @Test
    void testGetBatchSizeAsASupplierNonPositiveNumberThrows() {
        SqlDaoHelper<String> daoHelper = new SqlDaoHelper<>(helper, DERBY, "table2",  r -> r.getString("column"), () -> -1);
        // A negative supplied size is rejected the same way as null.
        assertThrows(IllegalArgumentException.class, daoHelper::getBatchSize);
    }
}
