/*
 * Checked SQLException whose message reads "DB Type X is not allowed: " followed by the given
 * reason.
 */
package org.jalrenor.storage.dbtype;

import java.sql.SQLException;

import org.jalrenor.storage.DbType;

public class DbTypeNotAllowedException extends SQLException {

    private static final String MESSAGE = "DB Type %s is not allowed: ";

    public DbTypeNotAllowedException(DbType dbType, String reason) {
        super(String.format(MESSAGE, dbType) + reason);
    }
}
