/*
 * Supplies a String-keyed ConflictsGuard through its single get method.
 */
package org.jalrenor.storage.hqc.service;

import org.jalrenor.common.concurrency.ConflictsGuard;

public interface HeavyQueryCacheConflictsGuardProvider {

    ConflictsGuard<String> get();
}
