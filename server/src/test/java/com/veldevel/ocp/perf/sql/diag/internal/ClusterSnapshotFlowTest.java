/*
 * Runs both snapshot tasks for one cluster and checks the rows they leave in monitordb. Config
 * builds a small context: a MariaDB monitordb whose schema scripts run on startup, JPA for the awr
 * entities plus ObHistTenantEntity, MyBatis mappers, and the snapshot service and data accesses.
 * Cluster lookup, resource stats and operator creation are mocked: the cluster comes from
 * cluster(), and every StatsOperator or ObMonitorOperator wraps STANDIN, a JDBC connection to the
 * cluster's system views. Each test inserts view rows and metric rows, calls runFlow, and reads
 * the results filtered by its own cluster id or name; tearDown then deletes what it inserted.
 */
package com.veldevel.ocp.perf.sql.diag.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.monitor.internal.MetricDataServiceImpl;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.resource.ClusterResourceStatService;
import com.veldevel.ocp.obops.resource.model.ServerResourceStats;
import com.veldevel.ocp.obsdk.operator.StatsOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServerInnerStatus;
import com.veldevel.ocp.obsdk.operator.monitor.ObMonitorOperator;
import com.veldevel.ocp.obsdk.operator.monitor.model.ObSystemEvent;
import com.veldevel.ocp.perf.awr.entity.ObHistHourCacheEntity;
import com.veldevel.ocp.perf.awr.entity.ObHistSysStatEntity;
import com.veldevel.ocp.perf.awr.monitordb.dao.ObHistSystemEventMapper;
import com.veldevel.ocp.perf.awr.monitordb.repository.ObHistHourCacheRepository;
import com.veldevel.ocp.perf.awr.monitordb.repository.ObHistSysStatRepository;
import com.veldevel.ocp.perf.data.access.diag.ObHistSnapshotAccess;
import com.veldevel.ocp.perf.data.access.diag.ObHistSnapshotDbAccessImpl;
import com.veldevel.ocp.perf.sql.diag.entity.ObHistSnapshotEntity;
import com.veldevel.ocp.perf.sql.diag.entity.ObHistTenantEntity;
import com.veldevel.ocp.perf.sql.diag.internal.task.GenerateDeferredSnapshotTask;
import com.veldevel.ocp.perf.sql.diag.internal.task.GenerateImmediateSnapshotTask;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import jakarta.persistence.EntityManagerFactory;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.annotations.Mapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * One run of the hourly cluster snapshot flow (immediate task, then the deferred one for the
 * cluster) over the monitordb: the snapshot row and the rows of every item. The cluster's views
 * are the stand-in cluster tables (GV$OB_UNITS, GV$SYSTEM_EVENT), its metrics rows of the
 * platform's metric store (ocp_metric_data).
 */
@SpringJUnitConfig(ClusterSnapshotFlowTest.Config.class)
@TestPropertySource(properties = "ocp.env=private")
class ClusterSnapshotFlowTest {

    /**
     * Tenant id used in the unit and wait-event rows, the metric labels, the tenant of cluster()
     * and the cleanup in tearDown.
     */
    private static final long TENANT = 990_002L;
    /**
     * Wait event id; the hour cache entry is named by its string form, and the event row is
     * expected to hold the difference from that cached entry.
     */
    private static final long EVENT = 987_654L;
    /**
     * Created once when the class loads and shared by all tests, by the mocked operators and by
     * tearDown.
     */
    private static final JdbcTemplate STANDIN = new JdbcTemplate(standInCluster());

    @Configuration
    @ComponentScan("com.veldevel.ocp.perf.awr.internal")
    @EnableJpaRepositories(basePackageClasses = ObHistSysStatRepository.class)
    @MapperScan(basePackageClasses = ObHistSystemEventMapper.class, annotationClass = Mapper.class)
    @Import({GenerateSnapshotService.class, ObHistSnapshotDbAccessImpl.class, MetricDataServiceImpl.class,
            BeanUtils.class})
    static class Config {
        // Runs the awr and metric schema scripts against monitordb each time the context is built,
        // before any bean uses the data source.
        @Bean
        DataSource monitorDataSource() {
            DriverManagerDataSource ds =
                    new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/monitordb", "ocp", "ocp");
            new ResourceDatabasePopulator(new ClassPathResource("schema/monitordb/010-awr.sql"),
                    new ClassPathResource("schema/monitordb/050-metric.sql")).execute(ds);
            return ds;
        }

        @Bean
        JdbcTemplate monitorJdbcTemplate(DataSource ds) {
            return new JdbcTemplate(ds);
        }

        @Bean
        LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource ds) {
            LocalContainerEntityManagerFactoryBean bean = new LocalContainerEntityManagerFactoryBean();
            bean.setDataSource(ds);
            bean.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
            bean.setPackagesToScan("com.veldevel.ocp.perf.awr.entity");
            // ObHistTenantEntity is in com.veldevel.ocp.perf.sql.diag.entity, outside the scanned
            // package, so it is added to the persistence unit by name.
            bean.setPersistenceUnitPostProcessors(unit -> unit.addManagedClassName(ObHistTenantEntity.class.getName()));
            return bean;
        }

        @Bean
        JpaTransactionManager transactionManager(EntityManagerFactory emf) {
            return new JpaTransactionManager(emf);
        }

        @Bean
        SqlSessionFactoryBean sqlSessionFactory(DataSource ds) {
            SqlSessionFactoryBean bean = new SqlSessionFactoryBean();
            bean.setDataSource(ds);
            org.apache.ibatis.session.Configuration conf = new org.apache.ibatis.session.Configuration();
            // Maps snake_case columns to camelCase properties for the MyBatis mappers.
            conf.setMapUnderscoreToCamelCase(true);
            bean.setConfiguration(conf);
            return bean;
        }
    }

    /**
     * These beans are mocks, so no task engine, stored cluster list or live cluster lookup is
     * needed; setUp gives them their answers.
     */
    @MockitoBean
    private TaskInstanceManager taskInstanceManager;
    @MockitoBean
    private SystemObOperatorFactory systemObOperatorFactory;
    @MockitoBean
    private ClusterDaoManager clusterDaoManager;
    @MockitoBean
    private ClusterResourceStatService clusterResourceStatService;
    @Autowired
    private JdbcTemplate monitorJdbcTemplate;
    @Autowired
    private ObHistHourCacheRepository hourCache;
    @Autowired
    private ObHistSnapshotAccess snapshotAccess;

    /**
     * Same host and port as monitordb, but with the oceanbase URL and driver; the unit and
     * wait-event views the snapshot operators read are here.
     */
    private static DataSource standInCluster() {
        DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:oceanbase://127.0.0.1:3306/oceanbase", "ocp", "ocp");
        ds.setDriverClassName("com.veldevel.jdbc.Driver");
        return ds;
    }

    private static ObClusterEntity cluster() {
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setId(System.nanoTime());
        cluster.setObClusterId(7L);
        cluster.setName("snap" + cluster.getId());
        cluster.setObVersion("4.2.1.0");
        cluster.setRootserverJson("{\"ObClusterId\":7,\"RsList\":[{\"address\":\"127.0.0.1:2882\","
                + "\"role\":\"LEADER\",\"sql_port\":2881}]}");
        ObZoneEntity zone = new ObZoneEntity();
        zone.setName("zone1");
        ObServerEntity server = new ObServerEntity();
        server.setId(31L);
        server.setIp("127.0.0.1");
        server.setPort(2882);
        server.setZone(zone);
        server.setInnerStatus(ObServerInnerStatus.ACTIVE);
        server.setStartTime(OffsetDateTime.now().minusDays(1));
        cluster.setServers(List.of(server));
        ObTenantEntity tenant = new ObTenantEntity();
        tenant.setObTenantId(TENANT);
        tenant.setName("t1");
        tenant.setMode(TenantMode.MYSQL);
        tenant.setPrimaryZone("zone1");
        tenant.setLocality("FULL{1}@zone1");
        cluster.setTenants(List.of(tenant));
        return cluster;
    }

    /**
     * An instance field, so under JUnit's default per-method lifecycle each test gets its own
     * cluster.
     */
    private final ObClusterEntity cluster = cluster();

    @BeforeEach
    void setUp() {
        // Any id resolves to this test's cluster, the one whose id runFlow puts into the context.
        when(clusterDaoManager.nullSafeGetCluster(anyLong())).thenReturn(cluster);
        // One server with 16 cores in total, the total_cpu the server row is expected to show.
        when(clusterResourceStatService.serverStatsByCluster(anyLong())).thenReturn(List.of(ServerResourceStats.builder()
                .ip("127.0.0.1").port(2882).cpuCoreTotal(16D).cpuCoreAssigned(4D).memoryInBytesTotal(64L << 30)
                .memoryInBytesAssigned(8L << 30).diskInBytesTotal(1L << 40).diskInBytesUsed(1L << 30).build()));
        // thenAnswer builds a fresh operator for each call, all over the same STANDIN connection.
        when(systemObOperatorFactory.createStatsOperator(anyLong())).thenAnswer(i -> new StatsOperator(STANDIN));
        when(systemObOperatorFactory.createObMonitorOperator(anyLong())).thenAnswer(i -> new ObMonitorOperator(STANDIN));
    }

    @AfterEach
    void tearDown() {
        // Removes the rows the first test inserted; metric rows are found by the cluster name
        // inside their labels JSON.
        STANDIN.update("DELETE FROM oceanbase.GV$OB_UNITS WHERE TENANT_ID = ?", TENANT);
        STANDIN.update("DELETE FROM oceanbase.GV$SYSTEM_EVENT WHERE CON_ID = ?", TENANT);
        monitorJdbcTemplate.update("DELETE FROM ocp_metric_data WHERE labels LIKE ?", "%" + cluster.getName() + "%");
    }

    private void metric(String name, long timestamp, double value, boolean server) {
        String labels = "{\"app\":\"ob\",\"ob_cluster_name\":\"" + cluster.getName() + "\",\"ob_cluster_id\":\"7\","
                + "\"ob_tenant_id\":\"" + TENANT + "\",\"tenant_name\":\"t1\""
                + (server ? ",\"svr_ip\":\"127.0.0.1\"}" : "}");
        monitorJdbcTemplate.update("INSERT INTO ocp_metric_data (metric_name, labels, timestamp, value) "
                + "VALUES (?, ?, ?, ?)", name, labels, timestamp, value);
    }

    /**
     * Counts the rows of one table whose given column equals id.
     */
    private long count(String table, String column, Object id) {
        return monitorJdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE " + column + " = ?",
                Long.class, id);
    }

    /**
     * The flow's steps as the schedule's template runs them: the immediate task, then the deferred
     * task in the branch of the (only) cluster.
     */
    private void runFlow(OffsetDateTime begin, OffsetDateTime end) {
        // Deletes every snapshot row, of any cluster, so this run's snapshot is expected to get id
        // 1, and no id 2 exists.
        monitorJdbcTemplate.update("DELETE FROM ob_hist_snapshot");
        Context context = new Context();
        // The one cluster id, as a list of strings, and the window as ISO strings: the tasks read
        // their inputs from the context, not from parameters.
        context.putList(ContextKey.CLUSTER_IDS, List.of(String.valueOf(cluster.getId())));
        context.put(ContextKey.BEGIN_INTERVAL_TIME, begin.toString());
        context.put(ContextKey.END_INTERVAL_TIME, end.toString());
        // Stored on the snapshot row, which the first test checks.
        context.put(ContextKey.TASK_INSTANCE_ID, 42L);
        new GenerateImmediateSnapshotTask().run(context);
        // Runs only after the immediate task has returned; the view arguments name the branch
        // deferred and point at position 0 of the CLUSTER_IDS list, the only cluster.
        new GenerateDeferredSnapshotTask().run(context.view("deferred", ContextKey.CLUSTER_IDS.getValue(), 0, false));
    }

    @Test
    void oneRunWritesSnapshotAndItems() {
        // end is now cut to the minute and begin is an hour before it; t1 and t2 are one and two
        // minutes into that hour, in epoch seconds.
        OffsetDateTime end = OffsetDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        OffsetDateTime begin = end.minusHours(1);
        long t1 = begin.toEpochSecond() + 60;
        long t2 = t1 + 60;
        // the cluster: one unit of the tenant, and a wait event that grew since the last hour
        STANDIN.update("INSERT INTO oceanbase.GV$OB_UNITS(UNIT_ID, TENANT_ID, SVR_IP, SVR_PORT, ZONE, MAX_CPU, "
                + "MIN_CPU, MEMORY_SIZE, LOG_DISK_SIZE, DATA_DISK_IN_USE, LOG_DISK_IN_USE) "
                + "VALUES (?, ?, '127.0.0.1', 2882, 'zone1', 4, 2, 8589934592, 0, 1048576, 0)", TENANT, TENANT);
        // The wait event now stands at 50 waits, 2 timeouts and 900 µs waited.
        STANDIN.update("INSERT INTO oceanbase.GV$SYSTEM_EVENT(CON_ID, SVR_IP, SVR_PORT, EVENT_ID, EVENT, WAIT_CLASS, "
                + "TOTAL_WAITS, TOTAL_TIMEOUTS, TIME_WAITED_MICRO) "
                + "VALUES (?, '127.0.0.1', 2882, ?, 'row lock wait', 'CONCURRENCY', 50, 2, 900)", TENANT, EVENT);
        // The previous hour's counters of the same event are 20 waits, 1 timeout and 300 µs,
        // cached at the start of the last whole hour. The event row is expected to hold the
        // difference: 50 - 20 = 30 waits and 900 - 300 = 600 µs.
        hourCache.saveAll(List.of(ObHistHourCacheEntity.builder()
                .cacheType(ObHistHourCacheEntity.HourCacheType.SYSTEM_EVENT).clusterId(cluster.getId())
                .obTenantId(TENANT).name(String.valueOf(EVENT))
                .cacheTime(OffsetDateTime.now().withMinute(0).withSecond(0).withNano(0).minusHours(1))
                .value(JsonUtils.toJsonString(ObSystemEvent.builder().obTenantId(TENANT).eventId(EVENT)
                        .eventName("row lock wait").waitClass("CONCURRENCY").totalWaits(20L).totalTimeouts(1L)
                        .timeWaitedUs(300L).build()))
                .build()));
        // the metrics of the hour
        for (String name : List.of("tps", "memstore_write_lock_succ_count")) {
            // Tenant-level points without svr_ip, 10 and then 20 for each name.
            metric(name, t1, 10, false);
            metric(name, t2, 20, false);
        }
        for (String name : List.of("delta_rpc_packet_in", "clog_rpc_count", "gts_rpc_count",
                "location_cache_renew_count", "delta_sql_local_count")) {
            // Per-server points, 100 and then 200, for the RPC, clog, GTS, location cache and
            // local SQL metrics.
            metric(name, t1, 100, true);
            metric(name, t2, 200, true);
        }
        runFlow(begin, end);

        ObHistSnapshotEntity snapshot = snapshotAccess.getLatestSnapshot(cluster.getId());
        // Id 1, because runFlow emptied the table; begin is stored in microseconds; no item
        // failed, and if one did, its error info becomes the assertion message.
        assertEquals(1L, snapshot.getSnapshotId());
        assertEquals(TimeUtils.toUs(begin), snapshot.getBeginIntervalTime());
        assertEquals(42L, snapshot.getTaskInstanceId());
        assertEquals(0L, snapshot.getErrorCount(), snapshot.getErrorInfo());
        long clusterId = cluster.getId();
        String name = cluster.getName();

        // immediate items
        Map<String, Object> server = monitorJdbcTemplate.queryForMap(
                "SELECT rootserver_type, inner_status, total_cpu FROM ob_hist_server WHERE cluster_id = ?", clusterId);
        // LEADER comes from the rootserver JSON, ACTIVE from the server entity, and 16 cores from
        // the mocked resource stats.
        assertEquals("LEADER", server.get("rootserver_type"));
        assertEquals("ACTIVE", server.get("inner_status"));
        assertEquals(16D, server.get("total_cpu"));
        Map<String, Object> replica = monitorJdbcTemplate.queryForMap(
                "SELECT cluster_name, data_size, leader_count FROM ob_hist_replica WHERE cluster_id = ?", clusterId);
        assertEquals(name, replica.get("cluster_name"));
        // data_size is the unit's DATA_DISK_IN_USE, 1,048,576; leader_count is expected as -1.
        assertEquals(1048576L, replica.get("data_size"));
        assertEquals(-1L, replica.get("leader_count"));
        Map<String, Object> tenant = monitorJdbcTemplate.queryForMap(
                "SELECT unit_config_str, server_list FROM ob_hist_tenant WHERE cluster_id = ?", clusterId);
        // Built from the unit's MAX_CPU 4, MIN_CPU 2 and MEMORY_SIZE; the server list joins the
        // unit's SVR_IP and SVR_PORT.
        assertEquals("max_cpu=4.0,min_cpu=2.0,memory_size=8589934592", tenant.get("unit_config_str"));
        assertEquals("127.0.0.1:2882", tenant.get("server_list"));

        // deferred items
        List<ObHistSysStatEntity> stats = monitorJdbcTemplate.query("SELECT ob_tenant_id, name AS stat_name, count, "
                + "total_value FROM ob_hist_sysstat WHERE cluster_id = ? ORDER BY ob_tenant_id",
                new BeanPropertyRowMapper<>(ObHistSysStatEntity.class), clusterId);
        // The query aliases name to stat_name so BeanPropertyRowMapper can match it to a property,
        // and its ordering puts tenant 0 first. Two rows are expected, for tenant 0 and for
        // TENANT, and TENANT's 30 equals 10 + 20 of the two tenant points.
        assertEquals(2, stats.size());
        assertEquals(0L, stats.get(0).getObTenantId());
        assertEquals(TENANT, stats.get(1).getObTenantId());
        assertEquals(30D, stats.get(1).getTotalValue());
        // 300 = 100 + 200, the two delta_rpc_packet_in points.
        assertEquals(300L, monitorJdbcTemplate.queryForObject(
                "SELECT incoming_size_byte FROM ob_hist_rpc WHERE cluster_name = ?", Long.class, name));
        // The clog, GTS and location cache items each get one row for this cluster.
        assertEquals(1L, count("ob_hist_clog", "cluster_name", name));
        assertEquals(1L, count("ob_hist_gts", "cluster_name", name));
        assertEquals(1L, count("ob_hist_location_cache", "cluster_name", name));
        // 1800 = (10 + 20) × 60 from the memstore_write_lock_succ_count points; the failing-item
        // test's single point of 1 expects 60.
        assertEquals(1800L, monitorJdbcTemplate.queryForObject(
                "SELECT success_count FROM ob_hist_row_lock WHERE cluster_id = ?", Long.class, clusterId));
        // 300 = 100 + 200 from the delta_sql_local_count points.
        assertEquals(300L, monitorJdbcTemplate.queryForObject(
                "SELECT local_count FROM ob_hist_partition_hit WHERE cluster_name = ?", Long.class, name));
        Map<String, Object> event = monitorJdbcTemplate.queryForMap(
                "SELECT total_waits, time_waited_us FROM ob_hist_system_event WHERE cluster_name = ?", name);
        assertEquals(30L, event.get("total_waits"));
        assertEquals(600L, event.get("time_waited_us"));
        // One run writes one snapshot, so id 2 is absent, and that snapshot is found again by its
        // interval.
        assertNull(snapshotAccess.getSnapshot(clusterId, 2L));
        assertNotNull(snapshotAccess.getSnapshotByIntervalTime(clusterId, begin, end));
    }

    @Test
    void failingItemIsCountedOnSnapshotAndOthersStillWritten() {
        // Overrides the setUp stub, so every ObMonitorOperator request now throws.
        when(systemObOperatorFactory.createObMonitorOperator(anyLong()))
                .thenThrow(new IllegalStateException("cluster unreachable"));
        OffsetDateTime end = OffsetDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        // One row-lock point two minutes before end; this metric-based item must still be written
        // while the monitor operator fails.
        metric("memstore_write_lock_succ_count", end.toEpochSecond() - 120, 1, false);
        runFlow(end.minusHours(1), end);

        ObHistSnapshotEntity snapshot = snapshotAccess.getLatestSnapshot(cluster.getId());
        // One failure is counted, and the error info holds the failing operator's class name
        // followed by the exception message.
        assertEquals(1L, snapshot.getErrorCount());
        assertEquals("SystemEventSnapshotOperator: cluster unreachable", snapshot.getErrorInfo());
        // 1 × 60 = 60: the row lock item ran despite the other item's failure.
        assertEquals(60L, monitorJdbcTemplate.queryForObject(
                "SELECT success_count FROM ob_hist_row_lock WHERE cluster_id = ?", Long.class, cluster.getId()));
    }
}
