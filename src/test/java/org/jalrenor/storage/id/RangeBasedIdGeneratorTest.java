/*
 * Exercises RangeBasedIdGenerator under concurrency. Ten generator instances share one table key,
 * "general" plus the step. Pool tasks call nextId on them round-robin, and every collected id must
 * be distinct. Afterwards a brand new generator on the same key must return an id greater than the
 * largest one collected. That shows the stored state moved past everything already handed out.
 */
package org.jalrenor.storage.id;

import ch.qos.logback.classic.Level;

import com.jalrenor.test.LogTestUtils;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jalrenor.storage.test.TestInfra;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RangeBasedIdGeneratorTest extends IdGeneratorTestBase {
    private static final Logger log = LoggerFactory.getLogger(RangeBasedIdGeneratorTest.class);

    @ParameterizedTest
    @MethodSource("org.jalrenor.storage.id.IdGeneratorTestBase#provideStep")
    void testNextId(int step, int calls) throws Exception {
        log.debug("testNextId(step:{}, calls:{})", step, calls);
        try (TestInfra testWrapper = prepareTest()) {
            // All ten instances use the same key, so uniqueness must hold across instances and not
            // just within one. SQLException is wrapped because a lambda passed to map cannot throw
            // checked exceptions.
            List<IdGenerator> generators = IntStream.range(0, 10).boxed().map(index -> {
                try {
                    RangeBasedIdGenerator idGenerator = new RangeBasedIdGenerator(testWrapper.getDataSource(), step,
                            TABLE_NAME, "general" + step, 30);
                    idGenerator.initialize();
                    return idGenerator;
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.toList());

            // With 200 threads, all 12 or 123 calls can run at once, while the 1234-call case
            // queues tasks behind the pool.
            ExecutorService executor = Executors.newFixedThreadPool(200);
            try {
                final ConcurrentLinkedQueue<Long> ids = new ConcurrentLinkedQueue<>();
                // Task i uses generator i % 10; for example, task 23 uses generator 3. Each Future
                // holds the result of ConcurrentLinkedQueue.add, which is always true. So the
                // assertTrue below really checks that the task finished in time without throwing.
                final List<Future<Boolean>> futures = IntStream.range(0, calls)
                        .mapToObj(i -> executor.submit(() -> ids.add(generators.get(i % generators.size()).nextId())))
                        .collect(Collectors.toList());

                // A timeout or task failure fails the test with its cause.
                futures.forEach((future) -> {
                    try {
                        Assertions.assertTrue(future.get(10, TimeUnit.SECONDS));
                    } catch (Exception e) {
                        Assertions.fail(e);
                    }
                });

                // Duplicates collapse in the set, so equal sizes mean no id was handed out twice.
                final Set<Long> actual = new HashSet<>(ids);
                Assertions.assertEquals(ids.size(), actual.size(),
                        "The number of unique ids and actual ids should be the same");

                // ids is non-empty because every calls value is at least 12, so get() finds a
                // maximum.
                final long maxId = ids.stream().max(Comparator.naturalOrder()).get();
                final IdGenerator idGeneratorNew = new RangeBasedIdGenerator(testWrapper.getDataSource(), step,
                        TABLE_NAME, "general" + step, 30);
                idGeneratorNew.initialize();
                // This instance starts from whatever the earlier generators left in the table.
                // Only "greater than the max" is required, not the next consecutive value.
                final long nextId = idGeneratorNew.nextId();
                Assertions.assertTrue(nextId > maxId,
                        "nextId (" + nextId + ") is not greater than the last max id (" + maxId + ")");
            } finally {
                // shutdownNow interrupts any task still running when an assertion fails early, so
                // pool threads do not outlive the test.
                executor.shutdownNow();
            }
        }
    }

    /**
     * Each test runs with the generator's logging at WARN to cut output from thousands of calls.
     * Afterwards it is set to INFO rather than restored to its earlier level.
     */
    @BeforeEach
    void setupLogLevel() {
        LogTestUtils.setLoggingLevel(RangeBasedIdGenerator.class, Level.WARN);
    }

    @AfterEach
    void resetLogLevel() {
        LogTestUtils.setLoggingLevel(RangeBasedIdGenerator.class, Level.INFO);
    }
}
