/*
 * Exercises the three ways AWR history reaches the monitordb: MyBatis mappers, JdbcTemplate
 * repositories built by hand, and Spring Data JPA repositories. setUp builds all three once over
 * one data source after running the schema script. The JPA side gets an entity manager factory, a
 * shared entity manager for repository proxies, and a transaction template for writes. Each test
 * derives its cluster id or name from nanoTime, so rows left by earlier runs do not change its
 * counts.
 */
package com.veldevel.ocp.perf.awr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.perf.awr.entity.ObHistClusterEntity;
import com.veldevel.ocp.perf.awr.entity.ObHistHourCacheEntity;
import com.veldevel.ocp.perf.awr.entity.ObHistLocationCacheEntity;
import com.veldevel.ocp.perf.awr.entity.ObHistMemoryEntity;
import com.veldevel.ocp.perf.awr.entity.ObHistRpcEntity;
import com.veldevel.ocp.perf.awr.entity.ObHistSystemEventEntity;
import com.veldevel.ocp.perf.awr.monitordb.dao.ObHistClusterMapper;
import com.veldevel.ocp.perf.awr.monitordb.dao.ObHistSystemEventMapper;
import com.veldevel.ocp.perf.awr.monitordb.repository.ObHistHourCacheRepository;
import com.veldevel.ocp.perf.awr.monitordb.repository.ObHistLocationCacheRepository;
import com.veldevel.ocp.perf.awr.monitordb.repository.ObHistMemoryRepository;
import com.veldevel.ocp.perf.awr.monitordb.repository.ObHistRpcRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.time.OffsetDateTime;
import java.util.List;

import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.jpa.repository.support.JpaRepositoryFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.SharedEntityManagerCreator;
import org.springframework.orm.jpa.persistenceunit.PersistenceManagedTypes;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The AWR history stores on the monitordb: the MyBatis mappers, the JdbcTemplate repositories and
 * the JPA repositories.
 */
class MonitorHistoryStoresTest {

    /**
     * One data source for all three stacks; the JdbcTemplate test wraps it directly.
     */
    private static DriverManagerDataSource ds;
    private static SqlSessionFactory sessions;
    /**
     * Creates repository proxies from interfaces over the shared entity manager.
     */
    private static JpaRepositoryFactory repositories;
    /**
     * JPA saves run inside this template so they are committed.
     */
    private static TransactionTemplate tx;

    @BeforeAll
    static void setUp() {
        ds = new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/monitordb", "ocp", "ocp");
        // Creates the AWR history tables before the mappers and entity manager use them.
        new ResourceDatabasePopulator(new ClassPathResource("schema/monitordb/010-awr.sql")).execute(ds);
        Configuration conf = new Configuration(new Environment("test", new JdbcTransactionFactory(), ds));
        conf.setMapUnderscoreToCamelCase(true);
        // Only these two mappers are registered, so the session can only hand out these.
        conf.addMapper(ObHistClusterMapper.class);
        conf.addMapper(ObHistSystemEventMapper.class);
        sessions = new SqlSessionFactoryBuilder().build(conf);

        // Builds the JPA entity manager factory without a Spring context, so afterPropertiesSet
        // must be called before getObject yields the factory.
        LocalContainerEntityManagerFactoryBean bean = new LocalContainerEntityManagerFactoryBean();
        bean.setDataSource(ds);
        bean.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        // Only the rpc and location-cache entities are managed, so only their repositories can be
        // created from this factory.
        bean.setManagedTypes(PersistenceManagedTypes.of(ObHistRpcEntity.class.getName(),
                ObHistLocationCacheEntity.class.getName()));
        bean.afterPropertiesSet();
        EntityManagerFactory emf = bean.getObject();
        // The shared entity manager joins whatever transaction is current on each call, so the
        // same repositories serve both the transactional saves and the plain reads.
        EntityManager em = SharedEntityManagerCreator.createSharedEntityManager(emf);
        repositories = new JpaRepositoryFactory(em);
        // Uses the same factory as the shared entity manager, so the saves join its transactions.
        tx = new TransactionTemplate(new JpaTransactionManager(emf));
    }

    @Test
    void clusterAndSystemEventMappers() {
        long clusterId = System.nanoTime();
        // Auto-commit session: each insert or replace is committed at once.
        try (SqlSession session = sessions.openSession(true)) {
            ObHistClusterMapper clusterMapper = session.getMapper(ObHistClusterMapper.class);
            clusterMapper.addSnapshot(ObHistClusterEntity.builder().clusterId(clusterId).obClusterId(7L)
                    .clusterName("c1").snapshotId(3L).obVersion("4.2.1.0").type(ObClusterType.PRIMARY)
                    .serverCount(3).tenantCount(2).endIntervalTime(100L).build());
            // Fetched by cluster id and snapshot id 3. The enum type and server count round-trip.
            ObHistClusterEntity cluster = clusterMapper.getSnapshot(clusterId, 3L);
            assertEquals(ObClusterType.PRIMARY, cluster.getType());
            assertEquals(3, cluster.getServerCount());

            ObHistSystemEventMapper eventMapper = session.getMapper(ObHistSystemEventMapper.class);
            // Event rows use the fixed obClusterId 7, so a name built from nanoTime is what
            // separates this run's rows.
            String name = "c" + clusterId;
            // The first batch writes events 1 and 2 with 5 and 6 waits. The second replaces event
            // 1 with 9 waits, which leaves two rows, not three.
            eventMapper.batchReplaceInto(List.of(event(name, 1L, 5L), event(name, 2L, 6L)));
            eventMapper.batchReplaceInto(List.of(event(name, 1L, 9L)));
            // Snapshot ids 2 and 3 hold no rows; only snapshot 1 has any.
            List<ObHistSystemEventEntity> events = eventMapper.findBySnapshotIdIn(7L, name, List.of(1L, 2L, 3L));
            assertEquals(2, events.size());
            // The test expects event 1 first, carrying the replaced count of 9.
            assertEquals(9L, events.get(0).getTotalWaits());
            assertEquals("latch: row lock wait", events.get(0).getEventName());
        }
    }

    @Test
    void memoryAndHourCacheRepositories() {
        JdbcTemplate jdbc = new JdbcTemplate(ds);
        ObHistMemoryRepository memory = new ObHistMemoryRepository();
        // The repository is created with new here and not injected, so its template is set into
        // the private field by reflection.
        ReflectionTestUtils.setField(memory, "monitorJdbcTemplate", jdbc);
        String name = "m" + System.nanoTime();
        memory.saveAll(List.of(ObHistMemoryEntity.builder().obClusterId(7L).clusterName(name).snapshotId(4L)
                .obTenantId(1002L).endIntervalTime(100L).context("OB_KVSTORE_CACHE").itemCount(3L).holdByte(30L)
                .usedByte(20L).build()));
        // Of snapshot ids 3 and 4, only 4 has a row, whose used bytes are 20.
        assertEquals(20L, memory.findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(7L, name, List.of(3L, 4L))
                .get(0).getUsedByte());
        // An empty snapshot id list yields an empty result.
        assertTrue(memory.findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(7L, name, List.of()).isEmpty());

        ObHistHourCacheRepository cache = new ObHistHourCacheRepository(jdbc);
        long clusterId = System.nanoTime();
        // Truncated to the whole hour, as a cache time.
        OffsetDateTime hour = OffsetDateTime.now().withMinute(0).withSecond(0).withNano(0);
        cache.saveAll(List.of(ObHistHourCacheEntity.builder().cacheType(ObHistHourCacheEntity.HourCacheType.OB_LATCH)
                .clusterId(clusterId).obTenantId(1L).name("latch").value("{}").cacheTime(hour).build()));
        List<ObHistHourCacheEntity> found = cache.findByClusterIdAndCacheTypeAndCacheTime(clusterId,
                ObHistHourCacheEntity.HourCacheType.OB_LATCH, hour);
        assertEquals(1, found.size());
        // Compared as instants, since the time read back may carry a different offset than the one
        // saved.
        assertEquals(hour.toInstant(), found.get(0).getCacheTime().toInstant());
        // The delete returns the number of rows it removed: the one cached row.
        assertEquals(1, cache.deleteByClusterIdAndCacheType(clusterId, ObHistHourCacheEntity.HourCacheType.OB_LATCH));
    }

    @Test
    void rpcRowsOfServersAndLocationCacheById() {
        ObHistRpcRepository rpc = repositories.getRepository(ObHistRpcRepository.class);
        ObHistLocationCacheRepository location = repositories.getRepository(ObHistLocationCacheRepository.class);
        String name = "r" + System.nanoTime();
        // Two servers at snapshot 1 with incoming sizes 10 and 20, saved in one transaction.
        tx.executeWithoutResult(s -> rpc.saveAll(List.of(rpc(name, "127.0.0.1", 10L), rpc(name, "127.0.0.2", 20L))));
        List<ObHistRpcEntity> rows = rpc.findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(7L, name,
                List.of(1L));
        assertEquals(2, rows.size());
        // With outgoing bytes 0, the two rows' total sizes are 10 and 20, which sum to 30.
        assertEquals(30L, rows.stream().mapToLong(ObHistRpcEntity::getTotalSize).sum());

        ObHistLocationCacheEntity entity = ObHistLocationCacheEntity.builder().obClusterId(7L).clusterName(name)
                .snapshotId(1L).obTenantId(1002L).ip("127.0.0.1").endIntervalTime(100L).renewCount(4L).build();
        tx.executeWithoutResult(s -> location.save(entity));
        // The composite key must repeat the saved entity's cluster id, name, snapshot, tenant,
        // server and end time, in the constructor's order.
        ObHistLocationCacheEntity.Key key = new ObHistLocationCacheEntity.Key(7L, name, 1L, 1002L, "127.0.0.1", 100L);
        assertEquals(4L, location.findById(key).orElseThrow().getRenewCount());
    }

    /**
     * All events sit in snapshot 1 of tenant 1002. Time waited is waits × 10, for example 90 for 9
     * waits.
     */
    private static ObHistSystemEventEntity event(String clusterName, long eventId, long waits) {
        return ObHistSystemEventEntity.builder().obClusterId(7L).clusterName(clusterName).snapshotId(1L)
                .obTenantId(1002L).eventId(eventId).eventName("latch: row lock wait").waitClass("CONCURRENCY")
                .totalWaits(waits).totalTimeouts(0L).timeWaitedUs(waits * 10).endIntervalTime(100L).build();
    }

    /**
     * One rpc row per server: one incoming and one outgoing call, incoming bytes set by size, and
     * every other counter 0.
     */
    private static ObHistRpcEntity rpc(String clusterName, String ip, long size) {
        return ObHistRpcEntity.builder().obClusterId(7L).clusterName(clusterName).snapshotId(1L).obTenantId(1002L)
                .ip(ip).endIntervalTime(100L).incomingCount(1L).incomingSizeByte(size).outgoingCount(1L)
                .outgoingSizeByte(0L).outgoingFailCount(0L).netDelayTimeUs(0L).build();
    }
}
