/*
 * Bundles the connection, database type and version that a converter runs against. It owns the
 * connection: closing the context closes it, so it suits try-with-resources.
 */
package org.jalrenor.converter.model;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jalrenor.converter.DbVersion;
import org.jalrenor.storage.DbType;

@AllArgsConstructor
@Getter
public class ChangeLogContext implements AutoCloseable {

    private final Connection connection;
    private final DbType dbType;
    private final DbVersion dbVersion;

    @Override
    public void close() throws SQLException {
        // A null connection makes close a no-op instead of throwing NullPointerException.
        if (connection != null) {
            connection.close();
        }
    }
}
