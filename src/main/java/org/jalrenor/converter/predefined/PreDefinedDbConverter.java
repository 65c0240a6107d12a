/*
 * Runs SQL that a caller-supplied function builds from the database type, as a converter step
 * guarded by one condition. executeConverter applies the function to the context's db type, logs
 * the result and streams it as UTF-8 bytes to DbStatementUtils.executeSqlStream on the context's
 * connection.
 */
package org.jalrenor.converter.predefined;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.jalrenor.converter.AbstractDbConverter;
import org.jalrenor.converter.DbConverterExecutionException;
import org.jalrenor.converter.model.ChangeLogContext;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.util.DbStatementUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreDefinedDbConverter extends AbstractDbConverter {

    private final static Logger log = LoggerFactory.getLogger(PreDefinedDbConverter.class);

    /**
     * Maps the database type to the SQL text to run, so one converter can hold dialect-specific
     * statements.
     */
    private final Function<DbType, String> dbConverter;

    public PreDefinedDbConverter(Function<DbType, String> dbConverter, BiPredicate<Connection, DbType> condition,
            String description) {
        super(description, condition);
        this.dbConverter = dbConverter;
    }

    @Override
    protected void executeConverter(ChangeLogContext context) throws DbConverterExecutionException {
        try {
            String sql = dbConverter.apply(context.getDbType());

            log.debug("SQL statement \"{}\" will be executed.", sql);
            DbStatementUtils.executeSqlStream(context.getConnection(),
                    new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            throw new DbConverterExecutionException(context.getDbVersion(), ex);
        }
    }
}
