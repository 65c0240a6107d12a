package org.jalrenor.converter.model;

/**
 * Execution type recorded in the schema version log alongside each converter's status.
 */
public enum ConverterExecutionType {
    /**
     * Converter run as blocking on the same node
     */
    SEQ_SYNC,
    /**
     * Converter run as non-blocking on the same node
     */
    SEQ_ASYNC,
    /**
     * Converter run as blocking on js service
     */
    JOB,
    /**
     * Converter run as non-blocking on js service
     */
    JOB_ASYNC;
}
