/*
 * Builds a single-table SELECT string from setters called in any order before build; the pieces
 * are concatenated as given, with no quoting. The row limit goes before the columns as TOP on SQL
 * Server, after WHERE as LIMIT on MySQL, MariaDB and PostgreSQL, and as FETCH FIRST on Derby and
 * Oracle.
 */
package org.jalrenor.storage.util.querybuilder;

import org.jalrenor.storage.DbType;

/**
 * Writes a simple SELECT, with the row limit in the syntax of the database type.
 */
public class QueryWriter {

    private final DbType dbType;
    private String columns;
    private String table;
    private String where;
    private long limit;

    public QueryWriter(DbType dbType) {
        this.dbType = dbType;
    }

    public QueryWriter select(String columns) {
        this.columns = columns;
        return this;
    }

    public QueryWriter from(String table) {
        this.table = table;
        return this;
    }

    public QueryWriter where(String where) {
        this.where = where;
        return this;
    }

    public QueryWriter limit(long limit) {
        this.limit = limit;
        return this;
    }

    public String build() {
        StringBuilder sql = new StringBuilder("SELECT ");
        // A limit of zero or below means no limit; for example limit 10 on MSSQL gives SELECT TOP
        // (10) id FROM t.
        if (limit > 0 && dbType == DbType.MSSQL) {
            sql.append("TOP (").append(limit).append(") ");
        }
        sql.append(columns).append(" FROM ").append(table);
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (limit > 0) {
            switch (dbType) {
                case MYSQL, MARIADB, POSTGRESQL -> sql.append(" LIMIT ").append(limit);
                case DERBY, ORACLE -> sql.append(" FETCH FIRST ").append(limit).append(" ROWS ONLY");
                // TOP was already written before the columns, so nothing is appended here.
                case MSSQL -> { }
            }
        }
        return sql.toString();
    }
}
