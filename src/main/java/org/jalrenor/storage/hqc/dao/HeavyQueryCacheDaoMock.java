/*
 * Stands in for the database-backed cache DAO by keeping entries in an in-memory HashMap, so the
 * service tests can read and change the cache directly. The super constructor gets null for both
 * arguments, so none of the inherited database path is reached by these overrides. Every entry is
 * stored under a key drawn from a static counter rather than under its own id. Lookups, expiry
 * scans and deletes all go over the map's values. getHqcMap hands back the live map so tests can
 * check its contents.
 */
package org.jalrenor.storage.hqc.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.jalrenor.storage.hqc.model.HeavyQueryCacheEntry;

public class HeavyQueryCacheDaoMock extends HeavyQueryCacheDao {
    /**
     * Static, so one counter serves every mock instance and keys keep rising across tests instead
     * of restarting at 1.
     */
    private static final AtomicLong id = new AtomicLong(0);
    private final Map<Long, HeavyQueryCacheEntry> hqcMap;

    public HeavyQueryCacheDaoMock() {
        super(null, null);
        hqcMap = new HashMap<>();
    }

    @Override
    public HeavyQueryCacheEntry getCachedResponse(String cacheKey, long time) {
        // Needs an expiry strictly after the given time, while getExpiredEntries needs strictly
        // before, so an entry expiring exactly at the time is in neither. With several live
        // entries under one key, HashMap order decides which one comes back.
        return hqcMap.values().stream().filter(e -> e.getCacheKey().equals(cacheKey) && e.getExpiryTime() > time)
                .findFirst().orElse(null);
    }

    @Override
    public List<HeavyQueryCacheEntry> getExpiredEntries(long time) {
        // The limit takes the inherited bulk size, so with size 2 and five expired entries one
        // call returns two of them.
        return hqcMap.values().stream()
                .filter(entry -> entry.getExpiryTime() < time)
                .limit(dbOperationsBulkSize)
                .toList();
    }

    @Override
    public void delete(List<HeavyQueryCacheEntry> cacheEntries) {
        // Matches on the entry id, not the map key, so every stored entry sharing that id is
        // removed.
        cacheEntries.stream().map(HeavyQueryCacheEntry::getId)
                .forEach(e -> hqcMap.values().removeIf(entry -> entry.getId() == e.longValue()));
    }

    @Override
    public void delete(HeavyQueryCacheEntry cacheEntry) {
        // Removes every entry with the same cache key, whatever its id.
        hqcMap.values().removeIf(entry -> entry.getCacheKey().equals(cacheEntry.getCacheKey()));
    }

    @Override
    public int create(HeavyQueryCacheEntry cacheEntry) {
        // The entry's own id is ignored as the map key; callers always get 1 as the affected row
        // count. Like the database, an entry with a negative id gets the generated one.
        long key = id.incrementAndGet();
        hqcMap.put(key, cacheEntry.getId() < 0 ? cacheEntry.toBuilder().id(key).build() : cacheEntry);
        return 1;
    }

    public Map<Long, HeavyQueryCacheEntry> getHqcMap() {
        return hqcMap;
    }
}
