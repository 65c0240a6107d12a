package org.jalrenor.storage.dbtype;

import java.sql.SQLException;

import org.jalrenor.storage.DbType;

/**
 * An SQLException, so existing SQL error handling also catches a refused database type.
 */
public class DbTypeNotAllowedException extends SQLException {

    private static final String MESSAGE = "DB Type %s is not allowed: ";

    public DbTypeNotAllowedException(DbType dbType, String reason) {
        // reason is appended to the format string before formatting, so a '%' in reason is read as
        // a format specifier.
        super(String.format(MESSAGE + reason, dbType));
    }
}
