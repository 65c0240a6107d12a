package org.jalrenor.storage;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

import org.jalrenor.storage.metric.MetricsDataSource;
import org.jalrenor.storage.wrapper.JFrogDataSourceWrapper;

/**
 * Factory for creating JFrogDataSource instances with different connection pool types.
 */
public class DataSourceFactory implements DataSourceCreator {

    /**
     * Creates a DataSource with metrics support
     */
    @Nonnull
    @Override
    public JFrogDataSource createDataSource(DbProperties dbProps) {
        // Matching is case-insensitive; any pool type other than the two named below, including a
        // misspelled one, falls through to Hikari.
        String poolType = dbProps.getPoolType().toLowerCase();
        
        DataSource dataSource;

        switch (poolType) {
            case "tomcat-jdbc":
                dataSource = new TomcatJDBCDataSource(dbProps);
                break;
            case "hikari-rds-iam":
                dataSource = new RDSIAMDataSource(dbProps);
                break;
            default:
                dataSource = new HikariJDBCDataSource(dbProps);
                break;
        }
        
        // Metrics wrap the raw pool before the JFrog wrapper, so the returned wrapper always sees
        // the metrics layer when metrics are enabled.
        dataSource = wrapWithMetricsDataSource(dbProps, dataSource);
        return JFrogDataSourceWrapper.newInstance(dataSource, dbProps);
    }

    /**
     * Creates a DataSource optimized for unique ID generation with metrics support
     */
    @Nonnull
    @Override
    public JFrogDataSource createUniqueIdsDataSource(DbProperties dbProps) {
        // Same pool-type selection as createDataSource, but each branch builds the
        // single-connection unique-ID variant.
        String poolType = dbProps.getPoolType().toLowerCase();
        
        DataSource dataSource;

        switch (poolType) {
            case "tomcat-jdbc":
                dataSource = TomcatJDBCDataSource.createUniqueIdDataSource(dbProps);
                break;
            case "hikari-rds-iam":
                dataSource = RDSIAMDataSource.createUniqueIdDataSource(dbProps);
                break;
            default:
                dataSource = HikariJDBCDataSource.createUniqueIdDataSource(dbProps);
                break;
        }
        
        // Wrap the data source with metrics if enabled
        dataSource = wrapWithMetricsDataSource(dbProps, dataSource);
        return JFrogDataSourceWrapper.newInstance(dataSource, dbProps);
    }

    /**
     * Wraps a DataSource with metrics if metrics are enabled in the configuration.
     */
    public static DataSource wrapWithMetricsDataSource(DbProperties dbProps, DataSource dataSource) {
        // When metrics are disabled the same instance is returned unwrapped, so callers must not
        // rely on the result being a MetricsDataSource.
        if (dbProps.isMetricsEnabled()) {
            dataSource = new MetricsDataSource(dataSource, dbProps);
        }
        return dataSource;
    }

}
