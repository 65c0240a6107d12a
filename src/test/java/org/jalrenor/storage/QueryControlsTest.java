/*
 * Checks that QueryControls starts from false and zero values and that its builder carries every
 * setting through to the built object.
 */
package org.jalrenor.storage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryControlsTest {
    @Test
    void defaultQueryControls() {
        // The shared default allows no dirty reads and uses 0 for both timeouts and the fetch
        // size.
        QueryControls controls = QueryControls.DEFAULT_QUERY_CONTROLS;
        assertFalse(controls.isAllowDirtyReads());
        assertEquals(0, controls.getQueryTimeout());
        assertEquals(0, controls.getNetworkTimeout());
        assertEquals(0, controls.getFetchSize());
    }

    @Test
    void nonDefaultQueryControls() {
        // Each setting gets a distinct value, so a builder that copied one field into another
        // would fail an assertion.
        QueryControls controls =
                QueryControls.builder()
                        .allowDirtyReads(true)
                        .queryTimeout(10)
                        .networkTimeout(20)
                        .fetchSize(30)
                        .build();
        assertTrue(controls.isAllowDirtyReads());
        assertEquals(10, controls.getQueryTimeout());
        assertEquals(20, controls.getNetworkTimeout());
        assertEquals(30, controls.getFetchSize());
    }
}
