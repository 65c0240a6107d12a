package org.jalrenor.storage.hqc.model;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * The HeavyQueryCacheEntry represents a single heavy-query-cache object stored in the DB.
 *
 */
@Builder(toBuilder = true)
@Getter
@EqualsAndHashCode
@ToString
public final class HeavyQueryCacheEntry {
    /**
     * A negative id makes the DAO insert without an id column.
     */
    private final long id;
    private final String cacheKey;
    private final long cacheTime;
    private final long expiryTime;
    /**
     * The data bytes are left out of toString so logging an entry does not print the blob.
     */
    @ToString.Exclude
    private final byte[] data;
}
