/*
 * Function from an R argument to a T result whose apply may throw a chosen SQLException subtype.
 */
package org.jalrenor.storage.util.functional;

import java.sql.SQLException;

@FunctionalInterface
public interface SQLThrowingFunction<R,T,X extends SQLException> {

   T apply(R r) throws X;

}
