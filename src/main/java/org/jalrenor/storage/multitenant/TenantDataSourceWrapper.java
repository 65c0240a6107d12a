package org.jalrenor.storage.multitenant;

import java.io.Closeable;
import java.io.IOException;

import org.jalrenor.storage.JFrogDataSource;

/**
 * This record wraps a tenant's JFrogDataSource and its associated DbProperties.
 * It implements the Closeable interface, allowing the underlying data source to be closed.
 *
 * @param dataSource The JFrogDataSource to be wrapped.
 * @param props The DbProperties associated with the data source.
 */
public record TenantDataSourceWrapper(JFrogDataSource dataSource,
                                      TenantAwareDbProperties props)
    implements Closeable {

  @Override
  public void close() throws IOException {
    // A wrapper with no data source is closed as a no-op, so removal handling may close entries
    // without checking first.
    if (dataSource() != null) {
      dataSource().close();
    }
  }
}
