package org.jalrenor.converter.predefined;

import java.sql.Connection;

import org.jalrenor.converter.DbConverterExecutionException;
import org.jalrenor.converter.DbVersion;
import org.jalrenor.converter.model.ChangeLogContext;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.util.DbStatementUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

import static org.jalrenor.converter.util.PreDefinedConditions.executeUnconditional;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CommonScriptFileDbConverterTest {

    CommonScriptFileDbConverter converter;
    MockedStatic<DbStatementUtils> dbStatementUtilsMockedStatic;

    @BeforeAll
    void setUpAll() {
        // The static mock is registered once on the test thread and has to be closed in cleanup.
        // Otherwise DbStatementUtils would stay mocked for later test classes on the same thread.
        dbStatementUtilsMockedStatic = Mockito.mockStatic(DbStatementUtils.class);
    }

    @AfterAll
    void cleanup() {
        dbStatementUtilsMockedStatic.close();
    }

    @BeforeEach
    void setUp() {
        // A fresh spy for each test keeps the call counts verified in executeConverter from
        // carrying over from other tests.
        converter = spy(new CommonScriptFileDbConverter("ddl_test", executeUnconditional()));
    }

    @Test
    void calculateSqlStatement() throws DbConverterExecutionException {
        //when
        String statement = converter.calculateSqlStatement(DbType.MYSQL);

        //then
        assertEquals("ALTER TABLE TEST MODIFY test VARCHAR(255);", statement);
    }

    @Test
    void getConversionScriptPath() {
        //when
        String path = converter.getConversionScriptPath(converter.file, DbType.MSSQL.toString());

        //then
        assertEquals("/conversion/mssql/mssql_ddl_test.sql", path);
    }

    @Test
    void executeConverter() throws DbConverterExecutionException {
        // given
        ChangeLogContext changeLogContext = mock(ChangeLogContext.class);
        when(changeLogContext.getDbType()).thenReturn(DbType.MYSQL);
        when(changeLogContext.getConnection()).thenReturn(mock(Connection.class));
        when(changeLogContext.getDbVersion()).thenReturn(mock(DbVersion.class));

        // when
        converter.executeConverter(changeLogContext);

        // then
        verify(converter, times(1)).executeConverter(changeLogContext);
        verify(converter, times(1)).calculateSqlStatement(DbType.MYSQL);
        // The dialect argument is the lower-case "mysql", the same form DbType.MSSQL.toString()
        // supplies in the path test above.
        verify(converter, times(1)).getConversionScriptPath("ddl_test", "mysql");
        // Any other call on the spy, such as a second script lookup, makes the test fail.
        verifyNoMoreInteractions(converter);
    }

}
