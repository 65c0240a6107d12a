/*
 * Stand-in: a small working replacement of the maker's multi-tenant infrastructure library
 * (com.jalrenor.commons.multitenantinfra), written from its callers in this project. Not the maker's code.
 */
package com.jalrenor.commons.multitenantinfra.exception;

public class TenantRegistryException extends Exception {

    public TenantRegistryException(String message) {
        super(message);
    }

    public TenantRegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
