/*
 * Hands out unique ids from blocks of step size, reserved through a per-index-type row in a shared
 * table. A block is claimed by a compare-and-set UPDATE that moves current_id from the last known
 * value to that value plus step. If another instance moved it first, the stored value is re-read
 * and the update retried, up to maxUpdateRetries times. Within a block, ids come from an atomic
 * counter, and rangeSync is taken only when the block runs out.
 */
package org.jalrenor.storage.id;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

import org.jalrenor.storage.DatabaseHelper;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.StorageException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Range based IDs generator.
 * Before each range the value of the current largest id is stored per index type.
 */
public class RangeBasedIdGenerator extends IdGenerator {
    private static final Logger log = LoggerFactory.getLogger(RangeBasedIdGenerator.class);

    /**
     * Number of UPDATE attempts per block; zero makes getNextRange throw at once.
     */
    private final int maxUpdateRetries;

    /**
     * Volatile so callers reading it outside rangeSync see a range swapped in under the lock.
     */
    private volatile IndexRange currentRange;
    private final Object rangeSync;

    public RangeBasedIdGenerator(JFrogDataSource dataSource, long step, String tableName, String indexType,
                                 int maxUpdateRetries) {
        super(dataSource, step, tableName, indexType);

        rangeSync = new Object();
        currentRange = null;
        this.maxUpdateRetries = maxUpdateRetries;
    }

    public RangeBasedIdGenerator(DatabaseHelper databaseHelper, long step, String tableName, String indexType,
                                 int maxUpdateRetries) {
        super(databaseHelper, step, tableName, indexType);

        rangeSync = new Object();
        currentRange = null;
        this.maxUpdateRetries = maxUpdateRetries;
    }

    @Override
    protected void initializeIndex(long currentValue) {
        // currentValue is unused; the empty range's first next() returns 0, which nextId treats as
        // exhausted, so the first reservation starts from 0 and falls back to the stored value if
        // the row holds something else.
        currentRange = new IndexRange();
    }

    @Override
    public long nextId() {
        // 0 signals an exhausted range; the lock is then taken and the range checked again, so
        // only one thread reserves the next block while the others reuse it.
        long value = currentRange.next();
        if (value == 0) {
            synchronized (rangeSync) {
                value = currentRange.next();
                if (value == 0) {
                    currentRange = getNextRange();
                    value = currentRange.next();
                }
            }
        }
        return value;
    }

    private IndexRange getNextRange() {
        // For example, with step 100 and max 300, the UPDATE sets 400 where current_id is 300; one
        // row means ids 301 to 400 are ours, and zero rows means the stored value is re-read, say
        // 500, and the next attempt tries 500 to 600.
        long maxReservedIdFromDb = currentRange.max;

        log.trace("Starting loop of updating with current max={} and {} retries", maxReservedIdFromDb, maxUpdateRetries);
        for (int i = 0; i < maxUpdateRetries; i++) {
            try {
                log.trace("#{} Creating select and update statements", i);
                long nextMaxCurrentIndex = maxReservedIdFromDb + step();
                log.trace("#{} executing update to next max={} from={}", i, nextMaxCurrentIndex, maxReservedIdFromDb);
                int rows = jdbcHelper().executeUpdate("UPDATE " +  tableName() +
                        " SET current_id = ? where index_type = ? AND current_id = ?",
                        nextMaxCurrentIndex, indexType(), maxReservedIdFromDb);
                if (rows == 1) {
                    if (i > 10) {
                        log.info("#{} success updating index {} with range {}-{}",
                                i + 1, indexType(), maxReservedIdFromDb, nextMaxCurrentIndex);
                    }
                    log.debug("#{} success updating index {} with range {}-{}",
                            i + 1, indexType(), maxReservedIdFromDb, nextMaxCurrentIndex);
                    return new IndexRange(nextMaxCurrentIndex);
                }
                // If update failed it means that another instance has already
                // updated the row, re-fetch the max value in DB.
                if (i > 10) {
                    log.info("#{} failed updating index {} with range {}-{}",
                            i + 1, indexType(), maxReservedIdFromDb, nextMaxCurrentIndex);
                }
                // Just in case sleep a bit if the row wasn't updated
                if (i > 5) {
                    Thread.sleep(200);
                }
                log.debug("#{} failed updating index {} with range {}-{}",
                        i + 1, indexType(), maxReservedIdFromDb, nextMaxCurrentIndex);
                maxReservedIdFromDb = getMaxReservedIdFromDb();

            } catch (SQLException e) {
                throw new StorageException("Failed to update the unique indices table", e);
            } catch (InterruptedException e) {
                throw new StorageException("Got interrupted while updating the unique indices table", e);
            }
        }
        throw new StorageException("Failed to update the unique indices table. Too many retries.");
    }

    /**
     * A missing row reads as 0.
     */
    private long getMaxReservedIdFromDb() throws SQLException {
        try (ResultSet rs = jdbcHelper().executeSelect("SELECT current_id FROM " + tableName() + " WHERE index_type = ?",
                indexType())) {
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    class IndexRange {
        final long min;
        final long max;
        final AtomicLong current;

        IndexRange() {
            max = 0;
            min = 0;
            current = new AtomicLong(0);
        }

        IndexRange(long max) {
            this.max = max;
            min = max - step() + 1;
            current = new AtomicLong(min);
        }

        /**
         * getAndIncrement keeps advancing past max, so once a block is spent every caller gets 0
         * until a new range is installed; with max 400 and step 100 it returns 301 through 400.
         */
        long next() {
            long value = current.getAndIncrement();
            if (value > max) {
                return 0;
            }
            return value;
        }
    }
}
