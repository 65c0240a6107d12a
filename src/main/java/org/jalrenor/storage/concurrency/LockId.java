/*
 * Identifies a lock by category and key, and the record gives value equality over both.
 */
package org.jalrenor.storage.concurrency;

record LockId(String category, String key) {
}
