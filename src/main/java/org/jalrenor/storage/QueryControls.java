package org.jalrenor.storage;

/**
 * control the timeout settings of a query or transaction.
 * Also allow to define dirty read.
 */
@lombok.Getter
@lombok.EqualsAndHashCode
@lombok.ToString
@lombok.Builder
public class QueryControls {
    /**
     * Default settings, to use if no custom settings are needed.
     */
    static final QueryControls DEFAULT_QUERY_CONTROLS = QueryControls.builder().build();
    /**
     * True to allow dirty reads.
     */
    private final boolean allowDirtyReads;
    /**
     * query timeout.
     */
    private final int queryTimeout;
    /**
     * network timeout.
     */
    private final int networkTimeout;
    /**
     * fetch size.
     */
    private final int fetchSize;
}
