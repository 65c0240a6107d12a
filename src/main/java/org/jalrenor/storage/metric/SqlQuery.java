package org.jalrenor.storage.metric;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A SQL text as a metrics key: equal when the SQL text is equal.
 */
public class SqlQuery {

    /**
     * Compared as exact text, so SQL that differs only in case or whitespace counts as a separate
     * query.
     */
    private final String sql;

    public SqlQuery(@Nonnull String sql) {
        // A null SQL text throws NullPointerException here.
        this.sql = Objects.requireNonNull(sql, "Null sql");
    }

    public String getSql() {
        return sql;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SqlQuery && sql.equals(((SqlQuery) o).sql);
    }

    @Override
    public int hashCode() {
        return sql.hashCode();
    }

    @Override
    public String toString() {
        return sql;
    }
}
