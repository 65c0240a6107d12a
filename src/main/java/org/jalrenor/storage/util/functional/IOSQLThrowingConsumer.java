/*
 * Consumer of one value whose accept may throw a chosen SQLException subtype and a chosen
 * IOException subtype.
 */
package org.jalrenor.storage.util.functional;

import java.io.IOException;
import java.sql.SQLException;

@FunctionalInterface
public interface IOSQLThrowingConsumer<T,X extends SQLException,I extends IOException> {

   void accept(T t) throws I, X;
}
