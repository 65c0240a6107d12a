/*
 * Maps each cache entry field to its snake_case name, which toString returns.
 */
package org.jalrenor.storage.hqc.model;

public enum HeavyQueryCacheFields {

    ID("id"),
    CACHE_KEY("cache_key"),
    CACHE_TIME("cache_time"),
    EXPIRY_TIME("expiry_time"),
    DATA("data");

    private final String value;

    private HeavyQueryCacheFields(String value) {
        this.value = value;
    }

    /**
     * Overriding toString makes string concatenation yield the name, e.g. CACHE_TIME gives
     * cache_time.
     */
    @Override
    @SuppressWarnings("NullableProblems")
    public String toString() {
        return value;
    }
}
