/*
 * Stand-in: a small working replacement of the maker's common library (org.jalrenor.common),
 * written from its callers in this project. Not the maker's code.
 */
package org.jalrenor.common;

/**
 * A function that may throw a checked exception.
 */
@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Throwable> {

    R apply(T t) throws E;
}
