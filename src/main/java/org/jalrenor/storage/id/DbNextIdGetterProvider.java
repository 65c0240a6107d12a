/*
 * Supplies a DbNextIdGetter instance through its single get method.
 */
package org.jalrenor.storage.id;

public interface DbNextIdGetterProvider {

    DbNextIdGetter get();
}
