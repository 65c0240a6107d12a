/*
 * Describes one database version by identifying strings and pairs it with a converter and an
 * execution type.
 */
package org.jalrenor.converter;

import org.jalrenor.converter.model.ConverterExecutionType;

public interface DbVersion {
    String name();

    String version();

    String description();

    ConverterExecutionType type();

    DbConverter converter();

    String systemVersion();
}
