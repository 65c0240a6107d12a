/*
 * Builds a real DAO over a mocked JDBC helper for PostgreSQL and checks how the insert statement
 * is shaped for a given entry. The id column and its parameter appear only for a non-negative id;
 * otherwise the statement omits them and has one parameter fewer.
 */
package org.jalrenor.storage.hqc.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JdbcHelper;
import org.jalrenor.storage.hqc.model.HeavyQueryCacheEntry;
import org.jalrenor.storage.util.DBQuery;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

class HeavyQueryCacheDaoTest {
    @Mock
    JdbcHelper jdbcHelper;
    private AutoCloseable mocks;
    private HeavyQueryCacheDao heavyQueryCacheDao;

    @BeforeEach
    public void setup() {
        // Creates the mock for the annotated field; the returned handle must be closed after each
        // test to release it.
        mocks = MockitoAnnotations.openMocks(this);
        heavyQueryCacheDao = new HeavyQueryCacheDao(jdbcHelper, DbType.POSTGRESQL);
    }

    @AfterEach
    public void tearDown() throws Exception {
        mocks.close();
    }

    @ParameterizedTest
    @ValueSource(longs = {-1, 22})
    void testPrepareInsertCommandAndParams(long id) {
        HeavyQueryCacheEntry heavyQueryCacheEntry = HeavyQueryCacheEntry.builder()
                .cacheKey("key1")
                .cacheTime(now())
                .expiryTime(now())
                .data("{\"x\": 1}".getBytes())
                .id(id)
                .build();

        DBQuery dbQuery = heavyQueryCacheDao.prepareInsertCommandAndParams(heavyQueryCacheEntry);
        // For id 22 the id is the first of five parameters; for -1 only the four other fields are
        // bound.
        if (id >= 0) {
            assertTrue(dbQuery.getQueryString().contains("id"));
            assertEquals(5, dbQuery.getParams().size());
            assertEquals(Long.valueOf(id), dbQuery.getParams().get(0));
        } else {
            assertFalse(dbQuery.getQueryString().contains("id"));
            assertEquals(4, dbQuery.getParams().size());
            assertNotEquals(Long.valueOf(id), dbQuery.getParams().get(0));
        }
    }

    /**
     * Each call reads the clock again, so cacheTime and expiryTime in one entry may differ by a
     * few milliseconds.
     */
    private long now() {
        return System.currentTimeMillis();
    }
}
