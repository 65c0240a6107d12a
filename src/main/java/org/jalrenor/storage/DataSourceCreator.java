package org.jalrenor.storage;

/**
 * Interface for creating Product specific data source, e.g. a simple single tenant data source,
 * or a multi-tenant-aware data source that maps the tenant db configuration to the data source pool.
 */
public interface DataSourceCreator {

    /**
     * Constructs data source with the relevant and needed configurations
     * @param dbProps data source configurations
     */
    JFrogDataSource createDataSource(DbProperties dbProps);

    /**
     * Same as #createDataSource, but the datasource will be used to generate unique ids only
     * @param dbProps data source configurations
     */
    JFrogDataSource createUniqueIdsDataSource(DbProperties dbProps);
}
