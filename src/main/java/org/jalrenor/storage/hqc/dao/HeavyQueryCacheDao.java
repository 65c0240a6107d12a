/*
 * Reads and writes rows of the cache table over JDBC through JdbcHelper. Lookups return a full
 * entry only while its expiry time is still ahead of the given time, and inserts take the id
 * column only when the entry has a non-negative id. Expired rows are found in batches of at most
 * dbOperationsBulkSize, returned with id, key and expiry only, and can then be passed back to the
 * list form of delete, which removes them by id.
 */
package org.jalrenor.storage.hqc.dao;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JdbcHelper;
import org.jalrenor.storage.hqc.model.HeavyQueryCacheEntry;
import org.jalrenor.storage.hqc.model.HeavyQueryCacheFields;
import org.jalrenor.storage.util.DBQuery;
import org.jalrenor.storage.util.DbUtils;
import org.jalrenor.storage.util.querybuilder.QueryWriter;

@Slf4j
public class HeavyQueryCacheDao {
    private static final String INSERT_CACHE_SQL = "INSERT INTO %s (id, cache_key, cache_time, expiry_time, data) VALUES (?, ?, ?, ?, ?)";
    private static final String INSERT_CACHE_NO_ID_SQL = "INSERT INTO %s (cache_key, cache_time, expiry_time, data) VALUES (?, ?, ?, ?)";
    private static final String SELECT_CACHE_SQL = "SELECT * FROM %s WHERE cache_key = ? AND expiry_time > ?";
    private static final String DELETE_CACHE_BY_CACHE_KEY_SQL = "DELETE FROM %s WHERE cache_key = ?";
    /**
     * The # stands in the IN list; the ids are passed as a single list argument for it.
     */
    private static final String BULK_DELETE_CACHE_BY_ID_SQL = "DELETE FROM %s WHERE id IN (#)";
    private JdbcHelper jdbcHelper;
    private final DbType dbType;
    /**
     * The table name is formatted into each statement at call time, so changing it affects every
     * later call.
     */
    @Setter
    private String tableName = "heavy_query_cache";
    /**
     * Caps how many expired rows one getExpiredEntries call returns, so a large backlog is cleared
     * over several calls.
     */
    @Setter
    protected long dbOperationsBulkSize = 500;

    public HeavyQueryCacheDao(JdbcHelper jdbcHelper, DbType dbType) {
        this.jdbcHelper = jdbcHelper;
        this.dbType = dbType;
    }

    /**
     * Returns null when no row with this key has an expiry time strictly greater than time; if
     * several match, only the first row read is turned into an entry.
     */
    public HeavyQueryCacheEntry getCachedResponse(String cacheKey, long time) throws SQLException {
        ResultSet resultSet = null;
        try {
            String sqlCommand = String.format(SELECT_CACHE_SQL, tableName);
            log.debug("Executing: '{}', cache_key = '{}', time = '{}'", sqlCommand, cacheKey, time);
            resultSet = jdbcHelper.executeSelect(sqlCommand, cacheKey, time);
            if (!resultSet.next()) {
                return null;
            }
            return fromResultSet(resultSet);
        } finally {
            DbUtils.close(resultSet);
        }
    }

    public int create(HeavyQueryCacheEntry cacheEntry) throws SQLException {
        DBQuery dbQuery = prepareInsertCommandAndParams(cacheEntry);
        log.debug("Executing: '{}', cacheEntry = '{}'", dbQuery.getQueryString(), cacheEntry);
        return jdbcHelper.executeUpdate(dbQuery.getQueryString(), dbQuery.getParams().toArray());
    }

    /**
     * Rows expiring exactly at time are not included, since the comparison is strict; the returned
     * entries have no cache time or data set.
     */
    public List<HeavyQueryCacheEntry> getExpiredEntries(long time) throws SQLException {
        String query = new QueryWriter(dbType)
                .select("id, cache_key, expiry_time")
                .from(tableName)
                .where("expiry_time < ?")
                .limit(dbOperationsBulkSize)
                .build();

        List<HeavyQueryCacheEntry> expiredEntries = Lists.newArrayList();
        ResultSet resultSet = null;
        try {
            log.debug("Executing: '{}', time = '{}'", query, time);
            resultSet = jdbcHelper.executeSelect(query, time);
            while (resultSet.next()) {
                HeavyQueryCacheEntry cacheEntry = HeavyQueryCacheEntry.builder()
                        .id(resultSet.getLong(HeavyQueryCacheFields.ID.toString()))
                        .cacheKey(resultSet.getString(HeavyQueryCacheFields.CACHE_KEY.toString()))
                        .expiryTime(resultSet.getLong(HeavyQueryCacheFields.EXPIRY_TIME.toString()))
                        .build();
                expiredEntries.add(cacheEntry);
            }
            return expiredEntries;
        } finally {
            DbUtils.close(resultSet);
        }
    }

    public void delete(List<HeavyQueryCacheEntry> cacheEntries) throws SQLException {
        String sqlCommand = String.format(BULK_DELETE_CACHE_BY_ID_SQL, tableName);
        List<Long> ids = cacheEntries.stream().map(HeavyQueryCacheEntry::getId).toList();
        log.debug("Executing: '{}', ids = '{}'", sqlCommand, ids);
        jdbcHelper.executeUpdate(sqlCommand, ids);
    }

    /**
     * Deletes every row with this entry's key, whatever its id or expiry time.
     */
    public void delete(HeavyQueryCacheEntry cacheEntry) throws SQLException {
        String sqlCommand = String.format(DELETE_CACHE_BY_CACHE_KEY_SQL, tableName);
        log.debug("Executing: '{}', cache_key = '{}'", sqlCommand, cacheEntry.getCacheKey());
        jdbcHelper.executeUpdate(sqlCommand, cacheEntry.getCacheKey());
    }

    /**
     * Reads the row the cursor currently points at, so the caller must have advanced it with next
     * first.
     */
    private HeavyQueryCacheEntry fromResultSet(ResultSet resultSet) throws SQLException {
        return HeavyQueryCacheEntry.builder()
                .id(resultSet.getLong(HeavyQueryCacheFields.ID.toString()))
                .cacheKey(resultSet.getString(HeavyQueryCacheFields.CACHE_KEY.toString()))
                .cacheTime(resultSet.getLong(HeavyQueryCacheFields.CACHE_TIME.toString()))
                .expiryTime(resultSet.getLong(HeavyQueryCacheFields.EXPIRY_TIME.toString()))
                .data(resultSet.getBytes(HeavyQueryCacheFields.DATA.toString()))
                .build();
    }

    @VisibleForTesting
    DBQuery prepareInsertCommandAndParams(HeavyQueryCacheEntry cacheEntry) {
        DBQuery dbQuery = new DBQuery();
        // An id of 0 or more is written explicitly; a negative id selects the statement without
        // the id column, and the remaining four parameters follow in the same order either way.
        if (cacheEntry.getId() >= 0) {
            dbQuery.setQueryString(String.format(INSERT_CACHE_SQL, tableName));
            dbQuery.addParam(cacheEntry.getId());
        } else {
            dbQuery.setQueryString(String.format(INSERT_CACHE_NO_ID_SQL, tableName));
        }
        dbQuery.addParams(
                cacheEntry.getCacheKey(),
                cacheEntry.getCacheTime(),
                cacheEntry.getExpiryTime(),
                cacheEntry.getData());
        return dbQuery;
    }
}
