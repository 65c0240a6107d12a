/*
 * Builds an entry with the builder and checks that each getter returns the value it was given and
 * that toString follows a fixed format.
 */
package org.jalrenor.storage.hqc.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HeavyQueryCacheEntryTest {
    @Test
    void testToString() {
        HeavyQueryCacheEntry hqcEntry = HeavyQueryCacheEntry.builder()
                .id(1L)
                .cacheKey("cool-key")
                .cacheTime(100L)
                .expiryTime(110L)
                .data("cool-data".getBytes())
                .build();

        assertEquals(1L, hqcEntry.getId());
        assertEquals("cool-key", hqcEntry.getCacheKey());
        assertEquals(100L, hqcEntry.getCacheTime());
        assertEquals(110L, hqcEntry.getExpiryTime());
        assertEquals("cool-data", new String(hqcEntry.getData()));

        // The expected text has no data field, so the payload bytes are left out of toString.
        assertEquals("HeavyQueryCacheEntry(id=1, cacheKey=cool-key, cacheTime=100, expiryTime=110)", hqcEntry.toString());
    }
}
