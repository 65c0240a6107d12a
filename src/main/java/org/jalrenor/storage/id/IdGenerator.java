package org.jalrenor.storage.id;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jalrenor.storage.DatabaseHelper;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.JdbcHelper;

/**
 * Generates unique ids from a table that keeps the current id per index type
 * ({@code index_type VARCHAR, current_id BIGINT}); ids are reserved {@code step} at a time.
 */
public abstract class IdGenerator implements DbNextIdGetter {

    private final DatabaseHelper jdbcHelper;
    private final long step;
    private final String tableName;
    private final String indexType;

    /**
     * Builds its own JdbcHelper, with no rate limiter.
     */
    protected IdGenerator(JFrogDataSource dataSource, long step, String tableName, String indexType) {
        this(new JdbcHelper(dataSource), step, tableName, indexType);
    }

    protected IdGenerator(DatabaseHelper databaseHelper, long step, String tableName, String indexType) {
        this.jdbcHelper = databaseHelper;
        this.step = step;
        this.tableName = tableName;
        this.indexType = indexType;
    }

    /**
     * Reads the current id of the index type, creating its row with 0 when missing.
     */
    public void initialize() throws SQLException {
        long currentValue;
        try (ResultSet rs = jdbcHelper.executeSelect("SELECT current_id FROM " + tableName + " WHERE index_type = ?",
                indexType)) {
            // -1 marks a missing row.
            currentValue = rs.next() ? rs.getLong(1) : -1;
        }
        if (currentValue < 0) {
            currentValue = 0;
            jdbcHelper.executeUpdate("INSERT INTO " + tableName + " (index_type, current_id) VALUES (?, ?)",
                    indexType, currentValue);
        }
        initializeIndex(currentValue);
    }

    /**
     * Receives the stored current id, or 0 for a newly created row.
     */
    protected abstract void initializeIndex(long currentValue);

    public long step() {
        return step;
    }

    public String tableName() {
        return tableName;
    }

    public String indexType() {
        return indexType;
    }

    public DatabaseHelper jdbcHelper() {
        return jdbcHelper;
    }
}
