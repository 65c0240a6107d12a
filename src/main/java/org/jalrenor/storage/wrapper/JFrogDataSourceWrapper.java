/*
 * Builds a dynamic proxy that exposes a plain DataSource as a JFrogDataSource. The proxy's invoke
 * method picks out a fixed set of method names and handles them itself; every other call is
 * forwarded reflectively to the wrapped source. Each connection handed out is wrapped in
 * JFrogConnectionWrapper and given a one-hour network timeout that runs on the executor created in
 * the constructor. close shuts that executor down and then closes the underlying source.
 */
package org.jalrenor.storage.wrapper;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Wrapper;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import lombok.Getter;

import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JFrogDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DataSource wrapper. Deliver JFrog connection wrapper.
 * The JFrog connection wrapper, wrap provided connection.
 *
 */
@SuppressWarnings("NullableProblems")
public class JFrogDataSourceWrapper implements InvocationHandler, Wrapper {
    private static final Logger logger = LoggerFactory.getLogger(JFrogDataSourceWrapper.class);

    private final DataSource dataSource;
    @Getter
    private final DbType dbType;
    /**
     * Read from the "networkTimeoutEnabled" property, defaulting to true, and also passed into
     * every connection wrapper.
     */
    private final boolean networkTimeoutEnabled;
    /**
     * Given both this handler and the raw source, so unwrap and isWrapperFor can answer for either
     * one.
     */
    private final WrapperDelegate wrapperDelegate;

    // Executor handed to Connection#setNetworkTimeout; null when network timeout is disabled
    private Executor networkTimeoutExecutor;

    private JFrogDataSourceWrapper(DataSource dataSource, DbProperties dbProps) {

        this.dataSource = dataSource;
        this.dbType = dbProps.getDbType();
        this.networkTimeoutEnabled = dbProps.getBooleanProperty("networkTimeoutEnabled", true);

        if (networkTimeoutEnabled) {
            networkTimeoutExecutor = createNetworkTimeoutExecutor(dbProps);
        }

        wrapperDelegate = new WrapperDelegate(this, dataSource);
    }

    /**
     * The proxy uses the wrapped source's class loader and implements only JFrogDataSource, so
     * every call on the returned object passes through invoke.
     */
    public static JFrogDataSource newInstance(DataSource dataSource, DbProperties dbProps) {

        JFrogDataSourceWrapper proxy = new JFrogDataSourceWrapper(dataSource, dbProps);
        return (JFrogDataSource) Proxy.newProxyInstance(
                                                dataSource.getClass().getClassLoader(),
                                                new Class[] {JFrogDataSource.class},
                                                proxy);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        // Matching uses the method name alone, so every overload with one of these names takes the
        // branch below whatever its arguments.
        if ("getConnection".equals(method.getName())) {
            return getConnection();
        } else if ("getNetworkTimeoutExecutor".equals(method.getName())) {
            return networkTimeoutExecutor;
        } else if ("unwrap".equals(method.getName())) {
            //noinspection unchecked
            return unwrap((Class) args[0]);
        } else if ("isWrapperFor".equals(method.getName())) {
            //noinspection unchecked
            return isWrapperFor((Class) args[0]);
        } else if ("close".equals(method.getName())) {
            close();
            return null;
        }     else if ("health".equals(method.getName())) {
            health();
            return null;
        }

        try {
            // Any method not handled above goes to the wrapped data source with the same
            // arguments.
            return method.invoke(dataSource, args);
        } catch (InvocationTargetException e) {
            // Throws the target method's own exception, such as a SQLException, instead of the
            // reflection wrapper.
            throw e.getTargetException();
        }
    }

    private Connection getConnection() throws SQLException {
        Connection conn = dataSource.getConnection();
        // The connection is wrapped before the timeout is set, so setNetworkTimeout goes through
        // the wrapper.
        conn = JFrogConnectionWrapper.newInstance(conn, dbType, networkTimeoutEnabled);
        // 3_600_000 milliseconds is one hour.
        conn.setNetworkTimeout(networkTimeoutExecutor, 3_600_000);
        return conn;
    }

    private void close() throws IOException, SQLException {
        // The MySQL lambda and a null executor both fail this check, so only the thread pool is
        // shut down; shutdown still lets queued tasks finish.
        if (networkTimeoutExecutor instanceof ExecutorService) {
            ((ExecutorService) networkTimeoutExecutor).shutdown();
        }
        // The underlying source is closed only when it can be unwrapped to Closeable; otherwise
        // close does nothing further.
        if (dataSource.isWrapperFor(Closeable.class)) {
            dataSource.unwrap(Closeable.class).close();
        }
    }

    private void health() throws SQLException {
        // Health is forwarded only when the underlying source itself unwraps to JFrogDataSource;
        // otherwise the call does nothing.
        if (dataSource.isWrapperFor(JFrogDataSource.class)) {
            dataSource.unwrap(JFrogDataSource.class).health();
        }
    }

    @Override
    public boolean isWrapperFor(Class<?> aClass) throws SQLException {
        return wrapperDelegate.isWrapperFor(aClass);
    }

    @Override
    public <T> T unwrap(Class<T> aClass) throws SQLException {
        return wrapperDelegate.unwrap(aClass);
    }

    /**
     * @param dbProps configuration parameters of current DB
     * @return Synchronous executor for MySQL, otherwise a thread pool executor.
     * See {@link Connection#setNetworkTimeout} for details.
     */
    private Executor createNetworkTimeoutExecutor(DbProperties dbProps) {
        // For MySQL the command runs on the calling thread, and any exception it throws is logged
        // and swallowed rather than passed back.
        if (DbType.MYSQL.equals(dbProps.getDbType())) {
            return command -> {
                try {
                    command.run();
                } catch (Exception t) {
                    logger.warn("Failed to execute: {}", command, t);
                }
            };
        } else {
            // Up to one thread per connection, so timed-out connections are aborted side by side;
            // idle threads exit after a second, and with an unbounded queue, extra tasks wait
            // instead of being rejected.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(dbProps.getMaxActiveConnections(),
                    dbProps.getMaxActiveConnections(), 1L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>());
            executor.allowCoreThreadTimeOut(true);
            return executor;
        }
    }
}
