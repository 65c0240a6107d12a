package org.jalrenor.storage.multitenant;

import com.jalrenor.commons.multitenantinfra.context.TenantContextService;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

import org.jalrenor.storage.DataSourceCreator;
import org.jalrenor.storage.DataSourceFactory;
import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.wrapper.JFrogDataSourceWrapper;

/**
 * A {@link DataSourceCreator Data source creator} to create a multi tenant aware data source.
 * it creates a {@link TenantAwareDataSource} to be used and returns the given result.
 */
public class TenantAwareDataSourceFactory implements DataSourceCreator {

    private final TenantContextService tenantContextService;

    public TenantAwareDataSourceFactory(TenantContextService tenantContextService) {
        this.tenantContextService = tenantContextService;
    }

    /**
     * Constructs DB-Client-specific {@link DataSource} from abstracted DB properties.
     *
     * @param dbProps Abstracted DB properties
     *
     * @return Pooling data source, conforming to {@link JFrogDataSource}
     */
    @Nonnull
    @Override
    public JFrogDataSource createDataSource(DbProperties dbProps) {
        // The order is tenant routing first, then metrics, then the JFrogDataSource facade, so
        // metrics cover the calls of every tenant.
        DataSource dataSource = new TenantAwareDataSource(dbProps, tenantContextService);
        dataSource = DataSourceFactory.wrapWithMetricsDataSource(dbProps, dataSource);
        return JFrogDataSourceWrapper.newInstance(dataSource, dbProps);
    }

    @Nonnull
    @Override
    public JFrogDataSource createUniqueIdsDataSource(DbProperties dbProps) {
        // This goes through the unique-id variant but gets the same metrics and facade wrapping as
        // createDataSource.
        DataSource dataSource = TenantAwareDataSource.createUniqueIdDataSource(dbProps, tenantContextService);
        dataSource = DataSourceFactory.wrapWithMetricsDataSource(dbProps, dataSource);
        return JFrogDataSourceWrapper.newInstance(dataSource, dbProps);
    }
}
