/*
 * Checks that TenantAwareConnection throws SQLException with fixed messages when code tries to
 * change the schema, or runs SET ROLE or SET SESSION AUTHORIZATION through nativeSQL,
 * prepareStatement or prepareCall. Each test stubs a mock so that only the one method under test
 * runs its real code, then checks the thrown exception's type and exact message. A strict Mockito
 * session is opened before each test and closed after it.
 */
package org.jalrenor.storage.multitenant;

import java.sql.SQLException;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoSession;
import org.mockito.quality.Strictness;

class TenantAwareConnectionTest {
    /**
     * Must match the exception text exactly, because the tests compare messages with assertEquals.
     */
    private static final String ROLE_CHANGE_NOT_ALLOWED = "ROLE changes are not allowed";
    private static final String SCHEMA_CHANGE_NOT_ALLOWED = "TenantAwareConnection does not allow the setting of schema once the connection is obtained";

    @Mock
    private TenantAwareConnection tenantAwareConnection;

    private MockitoSession mockitoSession;

    /**
     * Each row runs rejectSetSchema once, so rejection is tested for the default schema name and
     * for another name.
     */
    private static Stream<Arguments> schemaProvider() {
        return Stream.of(
                Arguments.of("DEFAULT"),
                Arguments.of("SOMESCHEMA")
        );
    }

    /**
     * Supplies the two statement forms each query test expects to be rejected.
     */
    private static Stream<Arguments> forbiddenQueryProvider() {
        return Stream.of(
                Arguments.of("SET ROLE ADMIN"),
                Arguments.of("SET SESSION AUTHORIZATION ADMIN")
        );
    }

    @BeforeEach
    void setUp() {
        // STRICT_STUBS plus initMocks builds the @Mock field fresh for each test; a stub that is
        // never used, or is called with other arguments, fails the test.
        mockitoSession = Mockito.mockitoSession()
                .strictness(Strictness.STRICT_STUBS)
                .initMocks(this)
                .startMocking();
    }

    @AfterEach
    void tearDown() {
        // Ends the session so strictness problems are reported for this test and do not carry into
        // the next one.
        mockitoSession.finishMocking();
    }

    @SneakyThrows
    @ParameterizedTest
    @MethodSource("schemaProvider")
    void rejectSetSchema(String schemaName) {
        // Mockito creates the mock without running a constructor, so the real setSchema runs with
        // default field values and must reject the call on its own.
        Mockito.doCallRealMethod().when(tenantAwareConnection).setSchema(schemaName);
        Throwable thrown = Assertions.assertThrows(SQLException.class,
                () -> tenantAwareConnection.setSchema(schemaName),
                "Setting Schema on TenantAwareConnection, should expect error");
        Assertions.assertEquals(SCHEMA_CHANGE_NOT_ALLOWED, thrown.getMessage());
    }

    @SneakyThrows
    @ParameterizedTest
    @MethodSource("forbiddenQueryProvider")
    void rejectForbiddenQueryOnNativeSql(String query) {
        // Only nativeSQL with this exact query runs real code; any other method on the mock still
        // returns a default value.
        Mockito.doCallRealMethod().when(tenantAwareConnection).nativeSQL(query);
        Throwable thrown = Assertions.assertThrows(SQLException.class,
                () -> tenantAwareConnection.nativeSQL(query),
                "Executing query to change role / authorisation, should expect error");
        Assertions.assertEquals(ROLE_CHANGE_NOT_ALLOWED, thrown.getMessage());
    }

    @SneakyThrows
    @ParameterizedTest
    @MethodSource("forbiddenQueryProvider")
    void rejectForbiddenQueryonPreparedStatement(String query) {
        Mockito.doCallRealMethod().when(tenantAwareConnection).prepareStatement(query);
        Throwable thrown = Assertions.assertThrows(SQLException.class,
                () -> tenantAwareConnection.prepareStatement(query),
                "Executing query to change role / authorisation, should expect error");
        Assertions.assertEquals(ROLE_CHANGE_NOT_ALLOWED, thrown.getMessage());
    }

    @SneakyThrows
    @ParameterizedTest
    @MethodSource("forbiddenQueryProvider")
    void rejectForbiddenQueryonPreparedCall(String query) {
        Mockito.doCallRealMethod().when(tenantAwareConnection).prepareCall(query);
        Throwable thrown = Assertions.assertThrows(SQLException.class,
                () -> tenantAwareConnection.prepareCall(query),
                "Executing query to change role / authorisation, should expect error");
        Assertions.assertEquals(ROLE_CHANGE_NOT_ALLOWED, thrown.getMessage());
    }
}
