/*
 * Loads a per-database SQL script from the classpath and runs it as one converter step.
 * executeConverter takes the database type from the change-log context, and calculateSqlStatement
 * maps it to a resource folder name, builds the path with getConversionScriptPath and reads the
 * whole resource as UTF-8 text. That text is turned back into UTF-8 bytes and streamed to
 * DbStatementUtils.executeSqlStream on the context's connection. A read failure is wrapped with
 * the file name, while IO or SQL failures during execution are wrapped with the context's db
 * version.
 */
package org.jalrenor.converter.predefined;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.BiPredicate;

import org.apache.commons.io.IOUtils;
import org.jalrenor.common.ResourceUtils;
import org.jalrenor.converter.AbstractDbConverter;
import org.jalrenor.converter.DbConverterExecutionException;
import org.jalrenor.converter.model.ChangeLogContext;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.util.DbStatementUtils;
import org.jalrenor.storage.util.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQL script (located in resources folder) execution converter, stored by name <strong>dbType</strong>_<strong>file</strong>.sql
 * Example: for file 2.0, in resource folder conversion/mysql the following file should exist
 * <strong>mysql</strong>_2.0.sql
 */
public class CommonScriptFileDbConverter extends AbstractDbConverter {

    private final static Logger log = LoggerFactory.getLogger(CommonScriptFileDbConverter.class);

    /**
     * Version-like script name, inserted into the resource path between the db type prefix and the
     * .sql suffix.
     */
    public final String file;

    @SafeVarargs
    public CommonScriptFileDbConverter(String file, BiPredicate<Connection, DbType>... conditions) {
        // The file name doubles as the converter description.
        this(file, file, conditions);
    }

    @SafeVarargs
    public CommonScriptFileDbConverter(String file, String description, BiPredicate<Connection, DbType>... conditions) {
        super(description, conditions);
        this.file = file;
    }

    protected String calculateSqlStatement(DbType dbType) throws DbConverterExecutionException {
        try {
            String dbTypeName = DbUtils.getDbTypeNameForSqlResources(dbType);
            String resourcePath = getConversionScriptPath(file, dbTypeName);
            String conversionDdl;

            // The try-with-resources block closes the resource stream even when reading it throws.
            try (InputStream resource = ResourceUtils.getResource(resourcePath)) {
                conversionDdl = IOUtils.toString(resource, StandardCharsets.UTF_8);
            }

            return conversionDdl;
        } catch (IOException e) {
            throw new DbConverterExecutionException("Could not convert DB using " + file + " converter", e);
        }
    }

    /**
     * Builds the path as folder, then type prefix, then file, so file "2.0" with db type name
     * "mysql" gives "/conversion/mysql/mysql_2.0.sql"; subclasses can override this layout.
     */
    protected String getConversionScriptPath(String file, String dbTypeName) {
        return "/conversion/" + dbTypeName + "/" + dbTypeName + "_" + file + ".sql";
    }

    @Override
    protected void executeConverter(ChangeLogContext context) throws DbConverterExecutionException {
        try {
            String sql = calculateSqlStatement(context.getDbType());

            log.debug("SQL statement \"{}\" will be executed.", sql);
            // The script is passed whole as a stream, so executeSqlStream receives every statement
            // in the file in one call.
            DbStatementUtils.executeSqlStream(context.getConnection(),
                    new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException | SQLException ex) {
            throw new DbConverterExecutionException(context.getDbVersion(), ex);
        }
    }
}
