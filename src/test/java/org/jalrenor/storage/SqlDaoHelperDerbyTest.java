/*
 * Exercises SqlDaoHelper and JdbcHelper end to end on a Derby database that TestInfra creates with
 * a frogs table. It inserts five rows, reads one by id, runs an IN-list query and a paged lookup,
 * then updates, deletes and counts. The steps depend on one another: the update, delete and final
 * count all work on the rows inserted first.
 */
package org.jalrenor.storage;

import java.sql.ResultSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.jalrenor.storage.test.TestInfra;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * As a caller uses them: the generic DAO over JdbcHelper on an isolated Derby database.
 */
class SqlDaoHelperDerbyTest {

    @Test
    void crudOnDerby() throws Exception {
        try (TestInfra infra = TestInfra.prepare(getClass(),
                "CREATE TABLE frogs (id BIGINT NOT NULL PRIMARY KEY, name VARCHAR(64), legs INT);")) {
            JdbcHelper jdbcHelper = new JdbcHelper(infra.getDataSource());
            // The lambda maps each row to its name column; the 2 matches the pages of two that the
            // paged lookup below is described as using.
            SqlDaoHelper<String> dao = new SqlDaoHelper<>(jdbcHelper, DbType.DERBY, "frogs",
                    (ResultSet rs) -> rs.getString("name"), 2);
            for (long id = 1; id <= 5; id++) {
                // Each create reports one affected row; every frog gets four legs, which the legs
                // filter below relies on.
                assertEquals(1, dao.create(List.of("id", "name", "legs"), id, "frog" + id, 4));
            }

            assertEquals(Optional.of("frog3"), dao.findFirstByProperty("id", 3L));
            // The # placeholder takes the list 2 and 4 and the ? takes legs 4, so both frogs come
            // back in id order.
            try (ResultSet rs = jdbcHelper.executeSelect("SELECT name FROM frogs WHERE id IN (#) AND legs = ? ORDER BY id",
                    List.of(2L, 4L), 4)) {
                assertTrue(rs.next());
                assertEquals("frog2", rs.getString(1));
                assertTrue(rs.next());
                assertEquals("frog4", rs.getString(1));
                assertFalse(rs.next());
            }
            // five ids in pages of two
            assertEquals(Set.of("frog1", "frog2", "frog3", "frog4", "frog5"),
                    Set.copyOf(dao.findByFieldWithPagination("name", "frogs WHERE id", Set.of(1L, 2L, 3L, 4L, 5L))));

            // Renames frog 5 to toad; the delete by that name then removes the row, leaving four
            // of the five.
            assertEquals(1, dao.updateByProperties(List.of("id"), Stream.of(5L), List.of("name"), Stream.of("toad")));
            assertEquals(Optional.of("toad"), dao.findFirstByProperty("id", 5L));
            assertEquals(1, dao.deleteByProperty("name", "toad"));
            assertEquals(4, jdbcHelper.executeSelectCount("SELECT COUNT(*) FROM frogs"));

            // Two column names with only one value: the helper is expected to reject the mismatch
            // with IllegalStateException.
            assertThrows(IllegalStateException.class, () -> dao.create(List.of("id", "name"), 9L));
        }
    }
}
