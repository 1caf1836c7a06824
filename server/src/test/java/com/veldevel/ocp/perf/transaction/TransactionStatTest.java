/*
 * Checks the transaction-statistics mapper against a live MariaDB monitordb, then checks the diag
 * service's per-cluster counts on the same rows. setUp runs once and builds a bare MyBatis session
 * factory after applying the schema script. The single test inserts five transaction snapshots
 * under a fresh cluster name. It reads each server's latest collection time, then feeds that
 * progress list back to fetch only the transactions of those latest rounds. It then aggregates
 * over the window and hands the same mapper to the service by reflection to read the long and
 * pending counts.
 */
package com.veldevel.ocp.perf.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.perf.transaction.entity.AggregatedTransStatEntity;
import com.veldevel.ocp.perf.transaction.entity.ObHistTransStatEntity;
import com.veldevel.ocp.perf.transaction.internal.ObTransactionDiagServiceImpl;
import com.veldevel.ocp.perf.transaction.model.ClusterTransStat;
import com.veldevel.ocp.perf.transaction.model.ServerCollectionProgress;
import com.veldevel.ocp.perf.transaction.monitordb.dao.ObHistTransRawStatMapper;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Transaction stats on the monitordb (ob_hist_trans_stat_v2): the mapper's statements and the
 * per-cluster long/pending counts.
 */
class TransactionStatTest {

    private static SqlSessionFactory factory;

    @BeforeAll
    static void setUp() {
        DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/monitordb", "ocp", "ocp");
        // The schema script runs against the live database before the mapper is registered, so the
        // tables exist by the time any statement is used.
        new ResourceDatabasePopulator(new ClassPathResource("schema/monitordb/010-awr.sql")).execute(ds);
        Configuration conf = new Configuration(new Environment("test", new JdbcTransactionFactory(), ds));
        // Lets result columns such as collect_time fill entity properties such as collectTime
        // without explicit result maps.
        conf.setMapUnderscoreToCamelCase(true);
        conf.addMapper(ObHistTransRawStatMapper.class);
        factory = new SqlSessionFactoryBuilder().build(conf);
    }

    /**
     * Every row gets cluster id 7 and tenant 1002, the same values the queries below filter on.
     * The context is created 30,000,000 µs (30 s) before collection, which is why the aggregate
     * expects a 30-second maximum duration.
     */
    private static ObHistTransStatEntity trans(String cluster, long server, long collectTime, String transId,
            int state) {
        return ObHistTransStatEntity.builder().obClusterId(7L).clusterName(cluster).obTenantId(1002L)
                .obServerId(server).transIdString(transId).txId(transId).sessionId(1L).collectTime(collectTime)
                .ctxCreateTime(collectTime - 30_000_000L).transType(0).ctxTransState(state)
                .wroteLogSizeByte(1024L).sqlNumber(1L).lsId(1001L).build();
    }

    @Test
    void latestRoundsAndClusterCounts() {
        // The session commits each insert and nothing deletes the rows, so a nanoTime suffix keeps
        // this run's rows apart from earlier runs under the same cluster id.
        String name = "tc" + System.nanoTime();
        // Microseconds since the epoch, matching the µs offsets below: 120_000_000 is 120 s and
        // 60_000_000 is 60 s.
        long now = System.currentTimeMillis() * 1000;
        try (SqlSession session = factory.openSession(true)) {
            ObHistTransRawStatMapper mapper = session.getMapper(ObHistTransRawStatMapper.class);
            // Server 1 has two rounds, at now-120 s and now-60 s, and transaction A appears in
            // both. Server 2 has one round, at now-30 s.
            mapper.addTransaction(trans(name, 1L, now - 120_000_000L, "A", 2));
            mapper.addTransaction(trans(name, 1L, now - 60_000_000L, "A", 2));
            mapper.addTransaction(trans(name, 1L, now - 60_000_000L, "B", 3));
            mapper.addTransaction(trans(name, 2L, now - 30_000_000L, "C", 2));
            mapper.addTransaction(trans(name, 2L, now - 30_000_000L, "D", 1));

            // The result is sorted by server id so the assertions don't depend on the order the
            // query returns rows in.
            List<ServerCollectionProgress> progress = mapper.listServerMaxCollectionTs(7L, name, 1002L, 0L).stream()
                    .sorted(Comparator.comparing(ServerCollectionProgress::getObServerId))
                    .collect(Collectors.toList());
            assertEquals(2, progress.size());
            assertEquals(1L, progress.get(0).getObServerId());
            // Server 1 reports its newer round, now-60 s, not the older one at now-120 s.
            assertEquals(now - 60_000_000L, progress.get(0).getCollectTime());

            // Each server is read at its own latest round: server 1 yields A and B at now-60 s,
            // server 2 yields C and D. The older A row is left out, so A appears only once.
            List<String> latest = mapper.listLatestTransByServerProgress(7L, name, 1002L, progress).stream()
                    .map(ObHistTransStatEntity::getTransIdString).sorted().collect(Collectors.toList());
            assertEquals(List.of("A", "B", "C", "D"), latest);

            // The window runs from 0 to now, so it covers all five inserted rows, which carry four
            // distinct transaction ids.
            List<AggregatedTransStatEntity> aggregated = mapper.queryAggregatedTransStats(7L, name, 0L, now, 30L,
                    1024D, 10L);
            assertEquals(4, aggregated.size());
            assertEquals(30D, aggregated.get(0).getTransMaxDurationSeconds(), 1e-6);

            // The service is created with new rather than from a context, and only its mapper
            // field is set, pointing at this session's mapper.
            ObTransactionDiagServiceImpl service = new ObTransactionDiagServiceImpl();
            ReflectionTestUtils.setField(service, "transRawStatMapper", mapper);
            ObClusterEntity cluster = new ObClusterEntity();
            cluster.setObClusterId(7L);
            cluster.setName(name);
            // A cluster entity with just the id and name is enough input here; the first result
            // belongs to that cluster.
            ClusterTransStat stat = service.getClusterTransStat(List.of(cluster)).get(0);
            assertEquals(2L, stat.getLongTransactionCount());
            assertEquals(1L, stat.getPendingTransactionCount());
        }
    }
}
