/*
 * Declares a database conversion step that turns a change-log context into a result and exposes
 * its applicability predicates.
 */
package org.jalrenor.converter;

import java.sql.Connection;
import java.util.function.BiPredicate;

import org.jalrenor.converter.model.ChangeLogContext;
import org.jalrenor.storage.DbType;

public interface DbConverter {

    DbConverterResult convert(ChangeLogContext context);

    /**
     * Each predicate takes a JDBC connection and a database type.
     */
    BiPredicate<Connection, DbType>[] conditions();

    String description();

    /**
     * @return true if all the conditions are met
     */
    boolean testConditions(ChangeLogContext context);
}
