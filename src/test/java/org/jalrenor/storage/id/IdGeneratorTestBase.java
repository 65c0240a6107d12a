/*
 * Shared fixture for the id generator tests. It supplies the (step, calls) pairs for the
 * parameterized tests. It also hands a CREATE TABLE script to TestInfra.prepare together with the
 * concrete test class. The table keeps one current_id per index_type key.
 */
package org.jalrenor.storage.id;

import java.util.stream.Stream;

import org.jalrenor.storage.test.TestInfra;
import org.junit.jupiter.params.provider.Arguments;

public abstract class IdGeneratorTestBase {
    protected static final String TABLE_NAME = "unique_ids_test";

    private static final String CREATE_SCHEMA_SCRIPT = "CREATE TABLE " + TABLE_NAME + " ( "
            + "index_type VARCHAR(32) NOT NULL, " + "current_id BIGINT      NOT NULL, "
            + "CONSTRAINT unique_ids_pk PRIMARY KEY (index_type)" + ");";

    /**
     * Each pair is (step, calls). The number of nextId calls grows tenfold per case (12, 123,
     * 1234), so both small and large runs are covered for every step.
     */
    public static Stream<Arguments> provideStep() {
        return Stream.of(Arguments.of(1, 12), Arguments.of(10, 123), Arguments.of(100, 1234));
    }

    TestInfra prepareTest() throws Exception {
        return TestInfra.prepare(getClass(), CREATE_SCHEMA_SCRIPT);
    }
}
