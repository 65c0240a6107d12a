package org.jalrenor.converter.model;

/**
 * Status stored per converter version in the schema version log; COMPLETED and SKIPPED versions
 * are never run again.
 */
public enum ConverterApplyStatus {

    /**
     * Converter run has started
     */
    STARTED,

    /**
     * Converter run has suspended and should be executed async (type SEQ_ASYNC or type JOB_ASYNC)
     */
    SUSPENDED,

    /**
     * Converter was failed
     */
    FAILED,

    /**
     * Converter was successfully completed
     */
    COMPLETED,

    /**
     * Converter was skipped
     */
    SKIPPED
}
