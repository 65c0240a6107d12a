/*
 * Checks that a single SimpleIdGenerator shared by 30 threads hands out exactly the ids 1 through
 * calls, with no gaps or repeats, whatever the step. Afterwards a fresh generator on the same key
 * must return an id above calls, showing the stored counter moved past every id already issued.
 */
package org.jalrenor.storage.id;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import org.jalrenor.storage.test.TestInfra;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class SimpleIdGeneratorTest extends IdGeneratorTestBase {

    @ParameterizedTest
    @MethodSource("org.jalrenor.storage.id.IdGeneratorTestBase#provideStep")
    void testNextId(int step, int calls) throws Exception {
        try (TestInfra testWrapper = prepareTest()) {
            IdGenerator idGenerator = new SimpleIdGenerator(testWrapper.getDataSource(), step, TABLE_NAME,
                    "general" + step);
            idGenerator.initialize();

            // Thirty threads against the same instance force concurrent nextId calls on shared
            // state.
            ExecutorService executor = Executors.newFixedThreadPool(30);
            try {
                final ConcurrentLinkedQueue<Long> ids = new ConcurrentLinkedQueue<>();
                // Unlike the range-based test, every task uses the one idGenerator instance.
                final List<Future<Boolean>> futures = IntStream.range(0, calls)
                        .mapToObj(i -> executor.submit(() -> ids.add(idGenerator.nextId())))
                        .collect(Collectors.toList());

                futures.forEach((future) -> {
                    try {
                        Assertions.assertTrue(future.get(10, TimeUnit.SECONDS));
                    } catch (Exception e) {
                        Assertions.fail(e);
                    }
                });

                // Sorting removes the nondeterministic completion order, so the list can be
                // compared position by position.
                final List<Long> actual = ids.stream().sorted().collect(Collectors.toList());
                // LongStream.range excludes its end, so calls + 1 yields 1..calls; for example,
                // calls = 12 expects [1, 2, ..., 12]. The step does not change this expected
                // sequence.
                final List<Long> expected = LongStream.range(1, calls + 1).boxed().collect(Collectors.toList());
                Assertions.assertEquals(expected, actual);

                final IdGenerator idGeneratorNew = new SimpleIdGenerator(testWrapper.getDataSource(), step,
                        TABLE_NAME, "general" + step);
                idGeneratorNew.initialize();
                final long nextId = idGeneratorNew.nextId();
                // Only nextId > calls is asserted, so a new instance is allowed to skip ahead
                // instead of returning exactly calls + 1.
                Assertions.assertTrue(nextId > calls,
                        "nextId (" + nextId + ") is not greater than the last id (" + calls + ")");
            } finally {
                executor.shutdownNow();
            }
        }
    }
}
