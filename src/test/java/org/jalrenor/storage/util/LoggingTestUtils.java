package org.jalrenor.storage.util;

import ch.qos.logback.classic.Level;
import com.jalrenor.test.LogTestUtils;

/**
 * Test helper: sets a class's log level.
 */
public final class LoggingTestUtils {

    /**
     * No instances; this class only holds static helpers.
     */
    private LoggingTestUtils() {
    }

    public static void setLogLevel(Class<?> loggerClass, Level level) {
        LogTestUtils.setLoggingLevel(loggerClass, level);
    }
}
