/*
 * Tests the hourly delta collectors for latches and tenant context memory. The test writes counter
 * rows into the cluster's GV$LATCH and GV$OB_MEMORY views. A first collector call returns nothing
 * and stores those counters in ob_hist_hour_cache. After the cached rows are moved back an hour
 * and the counters changed, the next call returns each counter minus its cached value. A mocked
 * operator factory points the collectors at the cluster connection, and tearDown deletes every row
 * the test wrote, keyed by the tenant ids and this test's cluster id.
 */
package com.veldevel.ocp.perf.awr.internal.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.obsdk.operator.monitor.ObMonitorOperator;
import com.veldevel.ocp.obsdk.operator.monitor.model.ObLatch;
import com.veldevel.ocp.obsdk.operator.monitor.model.ObTenantContextMemory;
import com.veldevel.ocp.perf.awr.monitordb.repository.ObHistHourCacheRepository;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * The hourly delta collectors: the first run only caches the cluster's counters, a run in the next
 * hour returns the growth since the cached ones. The counters are rows of the stand-in cluster's
 * views (GV$LATCH, GV$OB_MEMORY); the cache is the monitordb table ob_hist_hour_cache.
 */
class HourlyCollectorTest {

    /**
     * Tenant ids for the rows this test writes; tearDown deletes by them.
     */
    private static final long TENANT = 990_001L;
    private static final long OTHER_TENANT = 990_002L;

    private JdbcTemplate cluster;
    private JdbcTemplate monitor;
    /**
     * JUnit creates a new instance per test, so each test caches under its own nanoTime cluster
     * id.
     */
    private final long clusterId = System.nanoTime();
    private SystemObOperatorFactory factory;

    @BeforeEach
    void setUp() {
        DriverManagerDataSource monitorDs =
                new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/monitordb", "ocp", "ocp");
        // Creates the cache table in the monitordb before the collectors write to it.
        new ResourceDatabasePopulator(new ClassPathResource("schema/monitordb/010-awr.sql")).execute(monitorDs);
        monitor = new JdbcTemplate(monitorDs);
        DriverManagerDataSource clusterDs =
                new DriverManagerDataSource("jdbc:oceanbase://127.0.0.1:3306/oceanbase", "ocp", "ocp");
        // The driver class is set explicitly for this URL.
        clusterDs.setDriverClassName("com.veldevel.jdbc.Driver");
        cluster = new JdbcTemplate(clusterDs);
        factory = mock(SystemObOperatorFactory.class);
        // Any cluster id yields an operator over the same cluster connection, so the collectors
        // read the rows inserted here.
        when(factory.createObMonitorOperator(anyLong())).thenReturn(new ObMonitorOperator(cluster));
    }

    @AfterEach
    void tearDown() {
        // Removes both tenants' latch rows, the memory rows and this cluster's cache rows, so the
        // next test starts with no counters or cache.
        cluster.update("DELETE FROM oceanbase.GV$LATCH WHERE CON_ID IN (?, ?)", TENANT, OTHER_TENANT);
        cluster.update("DELETE FROM oceanbase.GV$OB_MEMORY WHERE TENANT_ID = ?", TENANT);
        monitor.update("DELETE FROM ob_hist_hour_cache WHERE cluster_id = ?", clusterId);
    }

    @Test
    void latchAndContextMemoryDeltasOverAnHour() {
        ObHistHourCacheRepository cache = new ObHistHourCacheRepository(monitor);
        ObHistLatchCollector latches = new ObHistLatchCollector(factory, cache);
        ObTenantContextMemoryCollector memory = new ObTenantContextMemoryCollector(factory, cache);
        // Starting latch counters: 100 gets, 10 misses, wait time 30.
        cluster.update("INSERT INTO oceanbase.GV$LATCH(CON_ID, SVR_IP, SVR_PORT, NAME, GETS, MISSES, SLEEPS, "
                + "IMMEDIATE_GETS, IMMEDIATE_MISSES, SPIN_GETS, WAIT_TIME) "
                + "VALUES (?, '127.0.0.1', 2882, 'test latch', 100, 10, 1, 5, 0, 7, 30)", TENANT);
        // Starting memory: hold 4096, used 2048, count 3.
        cluster.update("INSERT INTO oceanbase.GV$OB_MEMORY(TENANT_ID, SVR_IP, SVR_PORT, CTX_NAME, MOD_NAME, HOLD, "
                + "USED, COUNT) VALUES (?, '127.0.0.1', 2882, 'TEST_CTX', 'TEST_MOD', 4096, 2048, 3)", TENANT);

        // First run of the hour: nothing cached from the previous hour yet.
        assertTrue(latches.getObLatch(clusterId).isEmpty());
        // The memory collector keeps its own cache entries, so it too returns nothing on its first
        // call.
        assertTrue(memory.getTenantContextMemory(clusterId).isEmpty());

        // An hour passes and the counters grow.
        monitor.update("UPDATE ob_hist_hour_cache SET cache_time = cache_time - INTERVAL 1 HOUR WHERE cluster_id = ?",
                clusterId);
        // The cached rows now look an hour old. Gets rise to 160 and wait time to 45, while misses
        // stay at 10.
        cluster.update("UPDATE oceanbase.GV$LATCH SET GETS = 160, WAIT_TIME = 45 WHERE CON_ID = ?", TENANT);
        cluster.update("UPDATE oceanbase.GV$OB_MEMORY SET HOLD = 8192, USED = 1024, COUNT = 5 WHERE TENANT_ID = ?",
                TENANT);

        // Filtered to TENANT, since the views can also hold other tenants' rows.
        List<ObLatch> latchDelta = latches.getObLatch(clusterId).stream()
                .filter(l -> l.getObTenantId() == TENANT).collect(Collectors.toList());
        assertEquals(1, latchDelta.size());
        // Gets 160 − 100 = 60, misses 10 − 10 = 0, wait time 45 − 30 = 15.
        assertEquals(60L, latchDelta.get(0).getGets());
        assertEquals(0L, latchDelta.get(0).getMisses());
        assertEquals(15L, latchDelta.get(0).getWaitTime());

        List<ObTenantContextMemory> memoryDelta = memory.getTenantContextMemory(clusterId).stream()
                .filter(m -> m.getObTenantId() == TENANT).collect(Collectors.toList());
        assertEquals(1, memoryDelta.size());
        // Hold 8192 − 4096 = 4096. Used 1024 − 2048 = −1024; a shrinking counter gives a negative
        // delta instead of being cut to 0. Count 5 − 3 = 2.
        assertEquals(4096L, memoryDelta.get(0).getHold());
        assertEquals(-1024L, memoryDelta.get(0).getUsed());
        assertEquals(2L, memoryDelta.get(0).getCount());
    }

    @Test
    void latchDeltasStayWithTheirTenantWhenAnotherTenantGoes() {
        ObHistLatchCollector latches = new ObHistLatchCollector(factory, new ObHistHourCacheRepository(monitor));
        String insert = "INSERT INTO oceanbase.GV$LATCH(CON_ID, SVR_IP, SVR_PORT, NAME, GETS, MISSES, SLEEPS, "
                + "IMMEDIATE_GETS, IMMEDIATE_MISSES, SPIN_GETS, WAIT_TIME) VALUES (?, '127.0.0.1', 2882, ?, ?, 0, 0, 0, 0, 0, 0)";
        // TENANT has two latches. OTHER_TENANT also has a "test latch", with a much larger count
        // of 500.
        cluster.update(insert, TENANT, "test latch", 100);
        cluster.update(insert, TENANT, "z latch", 10);
        cluster.update(insert, OTHER_TENANT, "test latch", 500);
        // The first call caches all three rows and returns nothing.
        assertTrue(latches.getObLatch(clusterId).isEmpty());

        // An hour passes, the other tenant is gone and the counters of the first grow.
        monitor.update("UPDATE ob_hist_hour_cache SET cache_time = cache_time - INTERVAL 1 HOUR WHERE cluster_id = ?",
                clusterId);
        // The other tenant's row disappears before the second call.
        cluster.update("DELETE FROM oceanbase.GV$LATCH WHERE CON_ID = ?", OTHER_TENANT);
        cluster.update("UPDATE oceanbase.GV$LATCH SET GETS = GETS + 60 WHERE CON_ID = ? AND NAME = 'test latch'", TENANT);
        cluster.update("UPDATE oceanbase.GV$LATCH SET GETS = GETS + 5 WHERE CON_ID = ? AND NAME = 'z latch'", TENANT);

        // Each delta is taken against the same tenant's cached row: test latch 160 − 100 = 60
        // rather than against the other tenant's 500, and z latch 15 − 10 = 5, expected in that
        // order.
        assertEquals(List.of("test latch=60", "z latch=5"), latches.getObLatch(clusterId).stream()
                .filter(l -> l.getObTenantId() == TENANT).map(l -> l.getName() + "=" + l.getGets())
                .collect(Collectors.toList()));
    }
}
