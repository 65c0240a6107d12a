/*
 * Checks that, for every DbType constant, the column-adding template in that dialect's resource
 * folder yields the expected ALTER TABLE statement for schema_change_log when rendered with
 * DbSchemaVersionLogDao.columnDefinition. The expected statements differ by dialect only in
 * whether the COLUMN keyword appears.
 */
package org.jalrenor.converter;

import org.jalrenor.common.ResourceUtils;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.util.DbUtils;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DbSchemaVersionLogDaoTest {

    @ParameterizedTest
    @EnumSource(DbType.class)
    void errorMessageColumnQueryBuilder(DbType dbType) {
        // given
        String dbName = DbUtils.getDbTypeNameForSqlResources(dbType);
        // The folder comes from the dialect's resource name, so each dialect reads its own copy,
        // e.g. /templates/<name>/add_column_with_default.tpl.
        String templatePath = String.format("/templates/%s/%s.tpl", dbName, "add_column_with_default");
        String template = ResourceUtils.getResourceAsString(templatePath);

        //when
        String query = DbSchemaVersionLogDao.generateCreateColumnStmt(template, DbSchemaVersionLogDao.columnDefinition);

        // then
        switch (dbType) {
            case MYSQL, MSSQL, MARIADB, ORACLE -> assertEquals("ALTER TABLE schema_change_log ADD error_message VARCHAR(1024) DEFAULT NULL;", query);
            case DERBY, POSTGRESQL -> assertEquals("ALTER TABLE schema_change_log ADD COLUMN error_message VARCHAR(1024) DEFAULT NULL;", query);
            // A DbType constant with no case above ends up here and fails the test rather than
            // passing unchecked.
            default -> throw new RuntimeException(dbType.name() + " Not supported");
        }
    }

}
