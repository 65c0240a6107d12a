/*
 * Holds the helper that runs converter SQL and the database type, with Lombok-generated
 * constructor and getters.
 */
package org.jalrenor.converter;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JdbcHelper;

/**
 * The database that converters run on.
 */
@Getter
@AllArgsConstructor
public class DbDetails {
    private final JdbcHelper jdbcHelper;
    private final DbType dbType;
}
