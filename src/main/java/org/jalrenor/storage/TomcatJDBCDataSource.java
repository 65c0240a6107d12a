/*
 * Builds a Tomcat JDBC pool whose settings all come from DbProperties through
 * createPoolProperties. It answers unwrap itself, so callers can reach it as any interface it
 * implements. createUniqueIdDataSource reuses the same settings but narrows the pool to one
 * auto-commit connection under its own name.
 */
package org.jalrenor.storage;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.tomcat.jdbc.pool.PoolProperties;

/**
 * Tomcat JDBC connection pool configured from {@link DbProperties}.
 */
public class TomcatJDBCDataSource extends org.apache.tomcat.jdbc.pool.DataSource implements JFrogDataSource {

    public TomcatJDBCDataSource(DbProperties dbProps) {
        super(createPoolProperties(dbProps));
    }

    public static DataSource createUniqueIdDataSource(DbProperties dbProps) {
        TomcatJDBCDataSource ds = new TomcatJDBCDataSource(dbProps);
        ds.setName("Tomcat JDBC Unique");
        ds.setDefaultAutoCommit(true);
        ds.setInitialSize(0);
        ds.setMaxActive(1);
        ds.setMaxIdle(1);
        // minIdle is read from the minIdle key, 0 when absent, while maxActive 1 caps this pool at
        // a single connection.
        ds.setMinIdle(dbProps.getIntProperty("minIdle", 0));
        return ds;
    }

    /**
     * The pool's own isWrapperFor and unwrap answer nothing; callers find this pool through them.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Returns this pool for any interface or class it is an instance of, such as
        // JFrogDataSource; any other type raises SQLException.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Cannot unwrap " + getClass().getName() + " as " + iface.getName());
    }

    private static PoolProperties createPoolProperties(DbProperties dbProps) {
        PoolProperties p = new PoolProperties();
        p.setName("Tomcat JDBC Main");
        p.setUrl(dbProps.getConnectionUrl());
        p.setDriverClassName(dbProps.getDriverClass());
        p.setUsername(dbProps.getUsername());
        p.setPassword(dbProps.getPassword());
        p.setDefaultCatalog(dbProps.getProperty("defaultCatalog", null));
        p.setDefaultAutoCommit(dbProps.getBooleanProperty("defaultAutoCommit", true));
        p.setDefaultTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
        // An initial size of 0 opens no connection until the first one is borrowed.
        p.setInitialSize(0);
        p.setMaxActive(dbProps.getMaxActiveConnections());
        p.setMaxIdle(dbProps.getMinIdleConnections());
        p.setMinIdle(dbProps.getMinIdleConnections());
        // Defaults are in milliseconds: maxWait 120000 (two minutes), maxAge 1800000 (30 minutes)
        // and idle eviction after 300000 (5 minutes).
        p.setMaxWait(dbProps.getIntProperty("maxWait", (int) TimeUnit.SECONDS.toMillis(120)));
        p.setMaxAge(dbProps.getIntProperty("maxAge", 1800000));
        p.setMinEvictableIdleTimeMillis(dbProps.getIntProperty("minEvictableIdleTimeMillis", 300000));
        p.setInitSQL(dbProps.getProperty("initSQL", null));
        p.setValidationQuery(dbProps.getProperty("validationQuery", null));
        // Borrowed connections are validated only when a validationQuery is configured.
        p.setTestOnBorrow(p.getValidationQuery() != null);
        p.setDbProperties(dbProps.getDriverProperties());
        return p;
    }
}
