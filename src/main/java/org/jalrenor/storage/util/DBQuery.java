/*
 * Carries a SQL string with its bind values, which are kept in the order they are appended.
 */
package org.jalrenor.storage.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A SQL text with its parameters, in order.
 */
@Getter
public class DBQuery {

    @Setter
    private String queryString;
    private final List<Object> params = new ArrayList<>();

    public void addParam(Object param) {
        params.add(param);
    }

    /**
     * Values go after any already added, so the order of calls must follow the order of the
     * placeholders.
     */
    public void addParams(Object... params) {
        this.params.addAll(Arrays.asList(params));
    }
}
