/*
 * One schema_change_log row as mapped by DbSchemaVersionLogDao. Times are epoch-millisecond longs.
 * The table's error_message column has no field here.
 */
package org.jalrenor.converter.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
public class SchemaVersionLog {

    private String version;
    private String description;
    private long startTime;
    private long updateTime;
    private ConverterApplyStatus status;
    private ConverterExecutionType executionType;
    private String productVersion;
    private String initialVersion;
    private String serverId;
}
