/*
 * Wires HeavyQueryCacheServiceImpl behind a Spring ProxyFactory advisor on a local PostgreSQL
 * database. It checks that a slow annotated call runs once and is then served from the
 * heavy_query_cache table, that eviction forces a new computation, and that cleanup removes a
 * hand-made entry. The table comes from a SQL script run at the start of the test. A native lock
 * provider backs the conflict guard that the service receives.
 */
package org.jalrenor.storage.hqc;

import java.util.concurrent.atomic.AtomicInteger;

import org.jalrenor.common.ResourceUtils;
import org.jalrenor.storage.DataSourceFactory;
import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JdbcHelper;
import org.jalrenor.storage.concurrency.NativeDbConflictsGuard;
import org.jalrenor.storage.concurrency.NativeDbDatasourceConfig;
import org.jalrenor.storage.concurrency.NativeDbLocksProvider;
import org.jalrenor.storage.hqc.dao.HeavyQueryCacheDao;
import org.jalrenor.storage.hqc.model.HeavyQueryCache;
import org.jalrenor.storage.hqc.model.HeavyQueryCacheEntry;
import org.jalrenor.storage.hqc.service.HeavyQueryCacheServiceImpl;
import org.jalrenor.storage.util.DbStatementUtils;
import org.jalrenor.storage.util.DbUtils;
import org.jalrenor.storage.util.LocalServers;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * As a caller wires it: an annotated method behind a Spring proxy, its result cached in PostgreSQL.
 */
class HeavyQueryCachePostgresTest {

    public interface FrogCounter {
        Integer countFrogs(String pond) throws InterruptedException;
    }

    /**
     * A bean with an interface: Spring proxies it with a JDK proxy, which invokes the interface's method.
     */
    public static class Pond implements FrogCounter {
        /**
         * Counts the real invocations, which tells a computed call apart from one served by the
         * cache.
         */
        final AtomicInteger calls = new AtomicInteger();

        @Override
        @HeavyQueryCache(hqcType = "frogs", minCallableDurationMillis = 20)
        public Integer countFrogs(String pond) throws InterruptedException {
            // The 100 ms sleep makes the call take longer than the 20 ms minCallableDurationMillis
            // on the annotation.
            Thread.sleep(100);
            calls.incrementAndGet();
            // The result is the length of the pond name, so "north" gives 5.
            return pond.length();
        }
    }

    @Test
    void slowCallIsComputedOnce() throws Exception {
        DbProperties dbProps = LocalServers.dbProperties();
        try (JdbcHelper jdbcHelper = new JdbcHelper(new DataSourceFactory().createDataSource(dbProps));
             NativeDbLocksProvider locks = new NativeDbLocksProvider(new NativeDbDatasourceConfig(dbProps, 10, 100, 1))) {
            // Creates the cache table before any cached call, on a connection that is closed when
            // the script ends.
            DbUtils.doWithConnection(jdbcHelper, con -> DbStatementUtils.executeSqlStream(con,
                    ResourceUtils.getResource("/scripts/postgresql_heavy_query_cache.sql")));
            HeavyQueryCacheDao dao = new HeavyQueryCacheDao(jdbcHelper, DbType.POSTGRESQL);
            HeavyQueryCacheServiceImpl service = new HeavyQueryCacheServiceImpl(dao,
                    () -> new NativeDbConflictsGuard(locks, "hqc", 1));
            Pond target = new Pond();
            ProxyFactory proxyFactory = new ProxyFactory(target);
            proxyFactory.addAdvisor(new HeavyQueryCacheAdvisor(new HeavyQueryCacheAdvice(service)));
            // The proxy is used through the interface, so calls go through the interface method
            // the advisor intercepts.
            FrogCounter pond = (FrogCounter) proxyFactory.getProxy();

            assertEquals(5, pond.countFrogs("north"));
            assertEquals(5, pond.countFrogs("north"));
            assertEquals(1, target.calls.get(), "the second call is served from the table");

            // Evicting the north entry makes the next call run the method again, which raises the
            // count to 2.
            service.evict("frogs", "north");
            assertEquals(5, pond.countFrogs("north"));
            assertEquals(2, target.calls.get());

            // A hand-written entry with very small cache and expiry times. Cleanup is expected to
            // remove exactly this one, leaving the north entry as the only row.
            dao.create(HeavyQueryCacheEntry.builder().id(-1).cacheKey("old").cacheTime(1).expiryTime(2)
                    .data(new byte[0]).build());
            assertEquals(1, service.runCleanup());
            assertEquals(1, jdbcHelper.executeSelectCount("SELECT COUNT(*) FROM heavy_query_cache"));
        }
    }
}
