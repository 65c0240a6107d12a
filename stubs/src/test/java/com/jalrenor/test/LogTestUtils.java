/*
 * Stand-in: a small working replacement of the maker's test utility library (com.jalrenor.test),
 * written from its callers in this project. Not the maker's code.
 */
package com.jalrenor.test;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.slf4j.LoggerFactory;

public final class LogTestUtils {

    private LogTestUtils() {
    }

    /**
     * Sets the logback level of the class's logger.
     */
    public static void setLoggingLevel(Class<?> loggerClass, Level level) {
        ((Logger) LoggerFactory.getLogger(loggerClass)).setLevel(level);
    }
}
