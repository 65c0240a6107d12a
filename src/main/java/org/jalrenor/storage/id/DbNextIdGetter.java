/*
 * Abstracts obtaining a long id; implementations decide where it comes from.
 */
package org.jalrenor.storage.id;

public interface DbNextIdGetter {

    long nextId();
}
