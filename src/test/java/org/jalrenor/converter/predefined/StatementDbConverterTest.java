/*
 * Tests the argument checks in the StatementDbConverter constructor. Each invalid input is
 * expected to raise IllegalArgumentException with a fixed message. The cases are: no condition, a
 * null or empty description, a statement not ending in a semicolon, and a description longer than
 * 1024 characters.
 */
package org.jalrenor.converter.predefined;

import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.jalrenor.converter.util.PreDefinedConditions.executeUnconditional;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class StatementDbConverterTest {

    @Test
    void shouldNotAcceptStatementWithoutCondition() {
        // The description is also null here, yet the condition message is expected, so the
        // condition check has to run before the description check.
        IllegalArgumentException exception = assertThrows(IllegalArgumentException.class, () -> new StatementDbConverter("delete * from users;", null, new BiPredicate[0]));
        assertEquals("At least one condition is required", exception.getMessage());
    }

    @Test
    void shouldNotAcceptNullDescription() {
        IllegalArgumentException exception = assertThrows(IllegalArgumentException.class, () -> new StatementDbConverter("delete * from users;", null, executeUnconditional()));
        assertEquals("Description is required", exception.getMessage());
    }

    @Test
    void shouldNotAcceptEmptyDescription() {
        IllegalArgumentException exception = assertThrows(IllegalArgumentException.class, () -> new StatementDbConverter("delete * from users;", "", executeUnconditional()));
        assertEquals("Description is required", exception.getMessage());
    }

    @Test
    void shouldNotAcceptScriptWithoutSemicolon() {
        // The statement is otherwise identical to the accepted ones; only the trailing semicolon
        // is missing.
        IllegalArgumentException exception = assertThrows(IllegalArgumentException.class, () -> new StatementDbConverter("delete * from users", "description", executeUnconditional()));
        assertEquals("Sql statement must end with `;`", exception.getMessage());
    }

    @Test
    void shouldLimitDescriptionSize() {
        // Builds a 1025-character string of "a", one character past the 1024 limit named in the
        // expected message.
        String description = Stream.generate(() -> "a")
                .limit(1025)
                .collect(Collectors.joining());
        IllegalArgumentException exception = assertThrows(IllegalArgumentException.class, () -> new StatementDbConverter("delete * from users;", description, executeUnconditional()));
        assertEquals("Description length limit is 1024", exception.getMessage());
    }

}
