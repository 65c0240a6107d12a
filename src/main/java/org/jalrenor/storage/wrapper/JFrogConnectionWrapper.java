/*
 * Wraps a JDBC Connection in a dynamic proxy that intercepts setNetworkTimeout and
 * getNetworkTimeout and forwards every other call to the real connection. Timeout calls are
 * skipped, or answered with 0, when the feature flag is off, the type is DERBY, or the driver
 * major version is too old for DbType.ORACLE or DbType.MSSQL. The handler remembers the last
 * timeout it applied, so repeating the same value skips the driver call.
 */
package org.jalrenor.storage.wrapper;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Executor;

import org.jalrenor.storage.DbType;

public class JFrogConnectionWrapper implements InvocationHandler {

    private final Connection connection;
    private final DbType dbType;
    private final boolean networkTimeoutEnabled;
    /**
     * Last value passed to the driver; it starts at 0, so a first set of 0 is treated as already
     * applied and never reaches the driver.
     */
    private int networkTimeoutConfigured;

    private JFrogConnectionWrapper(Connection connection, DbType dbType, boolean networkTimeoutEnabled) {
        this.connection = connection;
        this.dbType = dbType;
        this.networkTimeoutEnabled = networkTimeoutEnabled;
    }

    public static Connection newInstance(Connection con, DbType dbType, boolean networkTimeoutEnabled) {
        JFrogConnectionWrapper proxy = new JFrogConnectionWrapper(con, dbType, networkTimeoutEnabled);
        // Only the Connection interface is proxied, so casting the result to the driver's own
        // class fails and callers must go through unwrap, which is forwarded.
        return (Connection) Proxy.newProxyInstance(con.getClass().getClassLoader(), new Class[]{Connection.class}, proxy);
    }

    private void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        if (!networkTimeoutEnabled || dbType == DbType.DERBY || networkTimeoutConfigured == milliseconds) {
            return;
        }
        // These checks read driver metadata on each call, so they run after the cheap flag checks.
        if (isUnsupportedOracleDriver() || isUnsupportedMSSQLDriver()) {
            return;
        }
        connection.setNetworkTimeout(executor, milliseconds);
        networkTimeoutConfigured = milliseconds;
    }

    private int getNetworkTimeout() throws SQLException {
        if (!networkTimeoutEnabled || dbType == DbType.DERBY) {
            return 0;
        }
        if (isUnsupportedOracleDriver() || isUnsupportedMSSQLDriver()) {
            return 0;
        }
        return connection.getNetworkTimeout();
    }

    private boolean isUnsupportedOracleDriver() throws SQLException {
        // A major version of 11 or lower is unsupported; 12 passes.
        return dbType == DbType.ORACLE && connection.getMetaData().getDriverMajorVersion() <= 11;
    }

    private boolean isUnsupportedMSSQLDriver() throws SQLException {
        // Versions 5 and below are unsupported; 6 passes.
        return dbType == DbType.MSSQL && connection.getMetaData().getDriverMajorVersion() < 6;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if ("setNetworkTimeout".equals(method.getName())) {
            // This guards the casts below against a wrong argument count.
            if (args.length != 2) {
                throw new IOException("Expected 2 arguments, however, got: " + args.length);
            }

            setNetworkTimeout((Executor) args[0], (Integer) args[1]);
            return null;
        }
        if ("getNetworkTimeout".equals(method.getName())) {
            return getNetworkTimeout();
        }
        try {
            return method.invoke(connection, args);
        } catch (InvocationTargetException e) {
            // Rethrows the driver's own exception, so callers see the SQLException and not the
            // reflection wrapper.
            throw e.getTargetException();
        }
    }
}
