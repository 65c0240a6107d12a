/*
 * Tests the DaoUtils helpers that map between null, zero, negative and empty values, feeding each
 * one positive, negative, zero and null inputs where they apply. The pure helpers are called
 * directly. getLongOrNull is checked against a real table created through TestInfra, so a SQL NULL
 * read from a BIGINT column must come back as Java null and not 0.
 */
package org.jalrenor.storage;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jalrenor.storage.test.TestInfra;
import org.junit.jupiter.api.Test;

import static org.jalrenor.storage.util.DaoUtils.booleanAsByte;
import static org.jalrenor.storage.util.DaoUtils.emptyIfNull;
import static org.jalrenor.storage.util.DaoUtils.enumToStringOrNull;
import static org.jalrenor.storage.util.DaoUtils.getLongOrNull;
import static org.jalrenor.storage.util.DaoUtils.nullIfEmpty;
import static org.jalrenor.storage.util.DaoUtils.nullIfZero;
import static org.jalrenor.storage.util.DaoUtils.nullIfZeroOrNegative;
import static org.jalrenor.storage.util.DaoUtils.zeroIfNull;
import static org.jalrenor.storage.util.DaoUtils.zeroIfNullOrNegative;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

public class DaoUtilsTest {

    @Test
    public void testZeroIfNullLong() {
        assertEquals(1L, zeroIfNull(1L));
        assertEquals(-1L, zeroIfNull(-1L));
        assertEquals(0L, zeroIfNull(0L));
        // The cast selects the Long overload; a bare null would be ambiguous between the Long and
        // Integer versions.
        assertEquals(0L, zeroIfNull((Long) null));
    }

    @Test
    public void testZeroIfNullInteger() {
        assertEquals(1, zeroIfNull(1));
        assertEquals(-1, zeroIfNull(-1));
        assertEquals(0, zeroIfNull(0));
        assertEquals(0, zeroIfNull((Integer) null));
    }

    @Test
    public void testNullIfZero() {
        assertEquals(Long.valueOf(1L), nullIfZero(1L));
        assertEquals(Long.valueOf(-1L), nullIfZero(-1L));
        // Only exact zero maps to null here; -1 is kept, while nullIfZeroOrNegative below also
        // drops it.
        assertNull(nullIfZero(0L));
    }

    @Test
    public void testNullIfZeroOrNegativeLong() {
        assertEquals(Long.valueOf(1L), nullIfZeroOrNegative(1L));
        assertNull(nullIfZeroOrNegative(-1L));
        assertNull(nullIfZeroOrNegative(0L));
    }

    @Test
    public void testNullIfZeroOrNegativeInteger() {
        assertEquals(Integer.valueOf(1), nullIfZeroOrNegative(1));
        assertNull(nullIfZeroOrNegative(-1));
        assertNull(nullIfZeroOrNegative(0));
    }

    @Test
    public void testZeroIfNullOrNegativeLong() {
        assertEquals(1L, zeroIfNullOrNegative((Long) 1L));
        assertEquals(0L, zeroIfNullOrNegative((Long) (-1L)));
        assertEquals(0L, zeroIfNullOrNegative((Long) 0L));
        assertEquals(0L, zeroIfNullOrNegative((Long) null));
    }

    @Test
    public void testZeroIfNullOrNegativeInteger() {
        assertEquals(1, zeroIfNullOrNegative((Integer) 1));
        assertEquals(0, zeroIfNullOrNegative((Integer) (-1)));
        assertEquals(0, zeroIfNullOrNegative((Integer) 0));
        assertEquals(0, zeroIfNullOrNegative((Integer) null));
    }

    @Test
    public void testEmptyIfNull() {
        assertEquals("", emptyIfNull(null));
        assertEquals("", emptyIfNull(""));
        // A single space is neither null nor empty, so both helpers return it unchanged and
        // nothing is trimmed.
        assertEquals(" ", emptyIfNull(" "));
        assertEquals("foo", emptyIfNull("foo"));
    }

    @Test
    public void testNullIfEmpty() {
        assertNull(nullIfEmpty(""));
        assertNull(nullIfEmpty(null));
        assertEquals(" ", nullIfEmpty(" "));
        assertEquals("foo", nullIfEmpty("foo"));
    }

    @Test
    public void testBooleanAsByte() {
        assertEquals(1, booleanAsByte(true));
        assertEquals(0, booleanAsByte(false));
    }

    @Test
    public void testEnumToStringOrNull() {
        // TestEnum.toString returns "one", yet "One" is expected, so the helper must give the
        // constant name and not toString().
        assertEquals("One", enumToStringOrNull(TestEnum.One));
        assertEquals("Two", enumToStringOrNull(TestEnum.Two));
        assertNull(enumToStringOrNull(null));
    }

    /**
     * Its toString values differ in case from the constant names, which lets the enum test tell
     * name() and toString() apart.
     */
    private enum TestEnum {
        One("one"), Two("two");

        private final String value;

        TestEnum(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    @Test
    public void testGetLongOrNull() throws Exception {
        // Try-with-resources closes JdbcHelper first and then TestInfra, whose data source the
        // helper was built on.
        try (TestInfra testInfra = TestInfra.prepare(this.getClass(),
                "CREATE TABLE test (value BIGINT);");
                JdbcHelper jdbcHelper = new JdbcHelper(testInfra.getDataSource())) {
            jdbcHelper.executeUpdate("INSERT INTO test VALUES (?)", 1L);
            jdbcHelper.executeUpdate("INSERT INTO test VALUES (?)", (Long) null);

            ResultSet resultSet = jdbcHelper.executeSelect("SELECT * FROM test");
            // A set is used because a SELECT without ORDER BY guarantees no row order; HashSet
            // also accepts the null element.
            Set<Long> values = new HashSet<>();
            while (resultSet.next()) {
                // JDBC getLong returns 0 for SQL NULL, so the null expected for the second row
                // shows that getLongOrNull checks for NULL itself.
                values.add(getLongOrNull(resultSet, "value"));
            }

            assertEquals(new HashSet<>(Arrays.asList(1L, null)), values);
        }
    }
}
