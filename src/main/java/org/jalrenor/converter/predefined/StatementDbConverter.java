/*
 * Runs one SQL text as a converter. The constructor rejects text that does not end in a semicolon.
 * executeConverter sends the text as UTF-8 bytes to DbStatementUtils.executeSqlStream on the
 * context's connection and rethrows any exception as DbConverterExecutionException carrying the
 * context's version.
 */
package org.jalrenor.converter.predefined;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.function.BiPredicate;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.converter.AbstractDbConverter;
import org.jalrenor.converter.DbConverterExecutionException;
import org.jalrenor.converter.model.ChangeLogContext;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.util.DbStatementUtils;

@Slf4j
public class StatementDbConverter extends AbstractDbConverter {
    private final String sql;

    @SafeVarargs
    public StatementDbConverter(String sql, String description, BiPredicate<Connection, DbType>... conditions) {
        super(description, conditions);
        if (!sql.endsWith(";")) {
            throw new IllegalArgumentException("Sql statement must end with `;`");
        }
        this.sql = sql;
    }

    @Override
    protected void executeConverter(ChangeLogContext context) throws DbConverterExecutionException {
        try {
            log.debug("SQL statement \"{}\" will be executed.", sql);
            // Any failure, including a runtime one, is wrapped with the converter's version.
            DbStatementUtils.executeSqlStream(context.getConnection(),
                    new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            throw new DbConverterExecutionException(context.getDbVersion(), ex);
        }
    }
}
