/*
 * Base class for database converters. It keeps a description and one or more predicates over a
 * JDBC connection and database type. convert runs the subclass's executeConverter only when every
 * predicate holds. It always returns a DbConverterResult marked COMPLETED, SKIPPED or FAILED and
 * never throws. Subclasses pass their description and conditions to the constructor.
 */
package org.jalrenor.converter;

import java.sql.Connection;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.converter.model.ChangeLogContext;
import org.jalrenor.converter.model.ConverterApplyStatus;
import org.jalrenor.storage.DbType;
import org.springframework.util.Assert;

/**
 * This class represents an abstract structure for converters. To add a converter, create a class that extends this
 * class.
 */
@Slf4j
public abstract class AbstractDbConverter implements DbConverter {

    private final BiPredicate<Connection, DbType>[] conditions;
    private final String description;

    @SafeVarargs
    protected AbstractDbConverter(String description, BiPredicate<Connection, DbType>... conditions) {
        // Spring's Assert throws IllegalArgumentException here, so a converter with a null or
        // empty condition array, or a blank description, cannot be built. A description of 1024
        // characters passes and one of 1025 fails.
        Assert.notEmpty(conditions, "At least one condition is required");
        Assert.hasText(description, "Description is required");
        Assert.isTrue(description.length() < 1025, "Description length limit is 1024");

        this.description = description;
        this.conditions = conditions;
    }

    /**
     * Apply converter if possible.
     */
    @Override
    public DbConverterResult convert(ChangeLogContext context) {
        DbConverterResult result = new DbConverterResult();
        log.info("Starting converter {} with description: \"{}\"", context.getDbVersion(), description());
        try {
            // Exceptions thrown while the predicates are being tested are also caught below. A
            // failing condition check yields FAILED, not SKIPPED.
            if (testConditions(context)) {
                executeConverter(context);
                result.setStatus(ConverterApplyStatus.COMPLETED);
            } else {
                result.setStatus(ConverterApplyStatus.SKIPPED);
            }
        } catch (DbConverterExecutionException ex) {
            result.setStatus(ConverterApplyStatus.FAILED);
            result.setException(ex);
        } catch (Exception ex) {
            result.setStatus(ConverterApplyStatus.FAILED);
            result.setException(new DbConverterExecutionException(context.getDbVersion(), ex));
        }
        log.info("Converter `{}` is done with status `{}`.", context.getDbVersion().version(), result.getStatus());
        return result;
    }

    /**
     * Default converter dependency is ready.
     */
    public boolean isReady() {
        return true;
    }

    /**
     * Converter execution description.
     */
    @Override
    public String description() {
        return this.description;
    }

    /**
     * List of condition to test if the converter need to be executed or not.
     */
    @Override
    public BiPredicate<Connection, DbType>[] conditions() {
        return conditions;
    }

    /**
     * To be implemented by concrete converters.
     */
    protected abstract void executeConverter(ChangeLogContext context) throws DbConverterExecutionException;

    @Override
    public boolean testConditions(ChangeLogContext context) {
        // allMatch stops at the first predicate that returns false, so later conditions are not
        // evaluated. The constructor rejects an empty array, so this never passes vacuously.
        return Stream.of(conditions).allMatch(condition -> condition.test(context.getConnection(), context.getDbType()));
    }
}
