/*
 * Declares a contract for turning a table, a column, optional clause strings and a
 * fromIndex/toIndex range into query text returned as a String, plus a helper that joins
 * attributes with an operator.
 */
package org.jalrenor.storage.util.querybuilder;

import java.util.List;

public interface IQueryBuilder {

    public String build(String table, String column, Long fromIndex, Long toIndex);

    public String build(String table, String column, String where, String func, String group, String order, String type, String key, String searchIn, Long fromIndex, Long toIndex, String schema, String parentName);

    public String unionWhere(List<String> attributes, String operator);

    /**
     * The union argument is passed through with the other parts for joining statements.
     */
    public String buildUnion(String table, String column, String where, String func, String group, String order, String type, String key, String searchIn, Long fromIndex, Long toIndex, String schema, String parentName, String union);
}
