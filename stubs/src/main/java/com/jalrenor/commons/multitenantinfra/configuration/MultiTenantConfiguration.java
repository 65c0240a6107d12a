/*
 * Stand-in: a small working replacement of the maker's multi-tenant infrastructure library
 * (com.jalrenor.commons.multitenantinfra), written from its callers in this project. Not the maker's code.
 */
package com.jalrenor.commons.multitenantinfra.configuration;

import java.util.List;

/**
 * Whether the service runs multi-tenant, and where the tenant registry (etcd) is.
 */
public interface MultiTenantConfiguration {

    boolean getEnabled();

    String getServiceName();

    /**
     * @return the cell whose tenants this service serves
     */
    String getCell();

    List<String> getEtcdEndpoints();

    String getEtcdUsername();

    String getEtcdPassword();
}
