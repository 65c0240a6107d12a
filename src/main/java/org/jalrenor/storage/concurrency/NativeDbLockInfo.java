/*
 * Immutable snapshot of one lock: its id, owner and timestamp. Equality and hashing use only
 * lockId, so a set of these holds at most one entry per category and key, whatever the owner or
 * time.
 */
package org.jalrenor.storage.concurrency;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Value;

/**
 * Builder and toBuilder are package-private, so only code in this package can create or copy
 * instances.
 */
@Builder(toBuilder = true, access = AccessLevel.PACKAGE)
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode(of = "lockId")
public class NativeDbLockInfo {

    @NonNull
    @Getter(AccessLevel.PACKAGE)
    LockId lockId;
    @NonNull
    Long ownerId;
    @NonNull
    Long timestamp;

    public String getCategory() {
        return lockId.category();
    }

    public String getKey() {
        return lockId.key();
    }
}
