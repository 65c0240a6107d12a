package org.jalrenor.storage.id;

import java.sql.SQLException;

import org.jalrenor.storage.DatabaseHelper;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.StorageException;

/**
 * Hands out consecutive ids from blocks of {@code step} ids reserved in the database.
 */
public class SimpleIdGenerator extends IdGenerator {

    private long current;
    private long max;

    public SimpleIdGenerator(JFrogDataSource dataSource, long step, String tableName, String indexType) {
        super(dataSource, step, tableName, indexType);
    }

    public SimpleIdGenerator(DatabaseHelper databaseHelper, long step, String tableName, String indexType) {
        super(databaseHelper, step, tableName, indexType);
    }

    @Override
    protected synchronized void initializeIndex(long currentValue) {
        // An empty block: the first nextId reserves one
        current = currentValue;
        max = currentValue;
    }

    @Override
    public synchronized long nextId() {
        // Hands out current + 1 up to max. With step 10 and a stored 0, the first call reserves 0
        // to 10 and returns 1; the eleventh call reserves the next block.
        if (current >= max) {
            reserveBlock();
        }
        return ++current;
    }

    private void reserveBlock() {
        try {
            // Compare-and-set on current_id, so that another generator on the same row never gets the same block
            int rows;
            long reservedUpTo;
            // Retries until exactly one row changes. Needs the row that initialize() creates.
            do {
                reservedUpTo = jdbcHelper().executeSelectLong(
                        "SELECT current_id FROM " + tableName() + " WHERE index_type = ?", indexType());
                rows = jdbcHelper().executeUpdate("UPDATE " + tableName()
                                + " SET current_id = ? WHERE index_type = ? AND current_id = ?",
                        reservedUpTo + step(), indexType(), reservedUpTo);
            } while (rows != 1);
            current = reservedUpTo;
            max = reservedUpTo + step();
        } catch (SQLException e) {
            // Wrapped as unchecked, because nextId throws no checked exceptions.
            throw new StorageException("Failed to update the unique indices table", e);
        }
    }
}
