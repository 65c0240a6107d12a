/*
 * Mutable holder for one converter run's status and, when AbstractDbConverter.convert records a
 * failure, its exception.
 */
package org.jalrenor.converter;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.jalrenor.converter.model.ConverterApplyStatus;

@Getter
@Setter
@NoArgsConstructor
public class DbConverterResult {

    private ConverterApplyStatus status;
    private DbConverterExecutionException exception;

}
