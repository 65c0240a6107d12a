/*
 * Consumer of one value whose accept may throw a chosen SQLException subtype or any IOException.
 */
package org.jalrenor.storage.util.functional;

import java.io.IOException;
import java.sql.SQLException;

@FunctionalInterface
public interface SQLThrowingConsumer<T,X extends SQLException> {

   void accept(T t) throws X, IOException;
}
