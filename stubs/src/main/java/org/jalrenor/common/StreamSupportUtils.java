/*
 * Stand-in: a small working replacement of the maker's common library (org.jalrenor.common),
 * written from its callers in this project. Not the maker's code.
 */
package org.jalrenor.common;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class StreamSupportUtils {

    private StreamSupportUtils() {
    }

    /**
     * @return a sequential stream of the elements; an empty stream for null
     */
    public static <T> Stream<T> stream(Iterable<T> iterable) {
        return iterable == null ? Stream.empty() : StreamSupport.stream(iterable.spliterator(), false);
    }
}
