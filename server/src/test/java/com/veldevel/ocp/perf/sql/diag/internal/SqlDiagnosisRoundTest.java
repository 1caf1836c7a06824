/*
 * An integration test for the SQL diagnosis package. It builds a narrow Spring context on a real
 * monitordb schema and replaces metadata, alarm and property services with Mockito mocks. Each
 * test inserts sqltext, audit-stat, plan and explain rows tagged with a per-instance cluster name,
 * calls one diagnosis service or diagnoser directly, and then reads `ocp_perf_sql_diagnosis` back
 * or captures the alarm passed to the mock. Config changes are driven by stubbing the hierarchy
 * property service, or by adding a property source, and then publishing an
 * `EnvironmentChangeEvent`; each such test restores the value in a finally block so later tests in
 * the shared context see the defaults.
 */
package com.veldevel.ocp.perf.sql.diag.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.distributed.service.DistributedServiceManager;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.property.HierarchyPropertyThreeLevelService;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.perf.data.access.diag.OcpPerfSqlDiagnosisTaskDbAccessImpl;
import com.veldevel.ocp.perf.data.access.diag.SqlAuditStatDbAccessImpl;
import com.veldevel.ocp.perf.data.access.diag.SqlAuditStatSummaryDbAccessImpl;
import com.veldevel.ocp.perf.data.access.diag.SqlDiagnosisDbAccessImpl;
import com.veldevel.ocp.perf.data.access.diag.ObHistSnapshotDbAccessImpl;
import com.veldevel.ocp.perf.data.access.sql.PlanDbAccessImpl;
import com.veldevel.ocp.perf.data.access.sql.PlanExplainDbAccessImpl;
import com.veldevel.ocp.perf.data.access.sql.PlanRawStatDbAccessImpl;
import com.veldevel.ocp.perf.data.access.sql.SqlAuditRawStatDbAccessImpl;
import com.veldevel.ocp.perf.data.access.sql.SqlTextDbAccessImpl;
import com.veldevel.ocp.perf.sql.PlanExplainService;
import com.veldevel.ocp.perf.sql.SnapshotProperties;
import com.veldevel.ocp.perf.sql.SqlDiagnosisUtilService;
import com.veldevel.ocp.perf.sql.SqlInfoCacheService;
import com.veldevel.ocp.perf.sql.SqlStatContextService;
import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.sql.SqlTextService;
import com.veldevel.ocp.perf.sql.diag.entity.OcpPerfSqlDiagnosisTaskEntity;
import com.veldevel.ocp.perf.sql.diag.enums.ObPerfTaskStatus;
import com.veldevel.ocp.perf.sql.diag.internal.advisor.PlanBindingAdvisor;
import com.veldevel.ocp.perf.sql.diag.internal.config.SqlDiagnoseExecutorConfiguration;
import com.veldevel.ocp.perf.sql.diag.internal.config.SqlDiagnoseProperties;
import com.veldevel.ocp.perf.sql.diag.internal.diagnoser.DmlWithUnnecessaryPartitionDiagnoser;
import com.veldevel.ocp.perf.sql.diag.internal.diagnoser.ExecutionSpikeDiagnoser;
import com.veldevel.ocp.perf.sql.diag.internal.utils.SqlDiagnosisFilter;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.param.QueryTopPlanParam;
import com.veldevel.ocp.service.partition.PartitionReadinessService;
import com.veldevel.ocp.service.partition.model.DatabaseScope;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The three SQL diagnosis services over monitordb rows written here: the perf round, the index
 * round and plan-change detection each find the SQL their rules describe, store the diagnosis and,
 * for degradations, raise the alarm.
 */
@SpringJUnitConfig(SqlDiagnosisRoundTest.Config.class)
@TestPropertySource(properties = {
        "ocp.env=private",
        "ocp.perf.sql-diag.performance-degradation-config={\"enabled\":true,\"compareMin\":5,"
                + "\"cpuTimeLimitUs\":1000,\"maxCpuTimeLimitUs\":1000,\"execPsLimit\":0.01}",
        "ocp.perf.sql-diag.ineffective-hint-config={\"enabled\":true,\"cpuTimeLimitUs\":1000,\"execPsLimit\":0.01}"})
class SqlDiagnosisRoundTest {

    // Default scan filters are off, so only classes in the internal package whose names match the
    // regex become beans: every `*Diagnoser` plus the listed services. Data-access and helper
    // beans come from `@Import`, and everything else they need must be a `@MockitoBean` field
    // below or a bean defined here.
    @Configuration
    @EnableTransactionManagement
    @ComponentScan(basePackageClasses = SqlPerfDiagnoseService.class, useDefaultFilters = false,
            includeFilters = @ComponentScan.Filter(type = FilterType.REGEX,
                    pattern = "com\\.veldevel\\.ocp\\.perf\\.sql\\.diag\\.internal\\.(diagnoser\\..*Diagnoser"
                            + "|Sql(Perf|Index)DiagnoseService|PlanChangePerfDegradationDetectService"
                            + "|SqlDiagnoseTaskPartitionService|SqlDiagnoseContextService"
                            + "|OcpPerfSqlDiagnosisTaskService|SqlDiagnosisServiceImpl|SqlTuningServiceImpl)"))
    @Import({SqlAuditRawStatDbAccessImpl.class, PlanDbAccessImpl.class, PlanRawStatDbAccessImpl.class,
            SqlDiagnosisDbAccessImpl.class, SqlAuditStatDbAccessImpl.class, SqlAuditStatSummaryDbAccessImpl.class,
            OcpPerfSqlDiagnosisTaskDbAccessImpl.class, ObHistSnapshotDbAccessImpl.class, SqlStatContextService.class,
            SqlTextService.class, SqlTextDbAccessImpl.class, SqlInfoCacheService.class, PlanExplainService.class,
            PlanExplainDbAccessImpl.class, SqlDiagnoseProperties.class,
            SqlDiagnosisFilter.class, PlanBindingAdvisor.class, SqlDiagnoseExecutorConfiguration.class,
            PartitionReadinessService.class, BeanUtils.class})
    static class Config {
        // The schema scripts run each time this bean is created, before the data source is handed
        // to any DAO, so the tables exist by the time the first test inserts rows.
        @Bean
        DataSource monitorDataSource() {
            // Points at a local database on the default port, so the tests need that server
            // running and reachable with these settings.
            DriverManagerDataSource ds =
                    new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/monitordb", "ocp", "ocp");
            // `ResourceDatabasePopulator` runs the scripts in the order given, `010-awr.sql` first
            // and then `020-sql.sql`.
            new ResourceDatabasePopulator(new ClassPathResource("schema/monitordb/010-awr.sql"),
                    new ClassPathResource("schema/monitordb/020-sql.sql")).execute(ds);
            return ds;
        }

        @Bean
        JdbcTemplate monitorJdbcTemplate(DataSource ds) {
            return new JdbcTemplate(ds);
        }

        // Built on the same single `DataSource` as the monitor template, so meta and monitor
        // queries both reach the same database.
        @Bean
        JdbcTemplate metaJdbcTemplate(DataSource ds) {
            return new JdbcTemplate(ds);
        }

        // Backs `@EnableTransactionManagement` for that same data source, so any transactional
        // service method commits to the tables the test reads.
        @Bean
        DataSourceTransactionManager monitorTransactionManager(DataSource ds) {
            return new DataSourceTransactionManager(ds);
        }

        // An in-memory registry, so meters recorded by the services need no export backend.
        @Bean
        MeterRegistry meterRegistry() {
            return new SimpleMeterRegistry();
        }
    }

    // These mocks replace metadata lookups, and only the calls stubbed in `setUp` return real
    // values; anything else returns Mockito defaults such as null or empty.
    @MockitoBean
    private ClusterDaoManager clusterDaoManager;
    @MockitoBean
    private TenantDaoManager tenantDaoManager;
    @MockitoBean
    private TenantService tenantService;
    @MockitoBean
    private ClusterService clusterService;
    @MockitoBean
    private SystemObOperatorFactory systemObOperatorFactory;
    // Mocked so tests can capture the `OcpAlarm` passed to `create` and check its type and labels.
    @MockitoBean
    private OcpAlarmService alarmService;
    @MockitoBean
    private DistributedServiceManager distributedServiceManager;
    // `setUp` makes every lookup on this mock return empty. Tests then stub one (cluster 5, tenant
    // 6, key) triple, and since Mockito uses the latest matching stub, that value wins for that
    // key only.
    @MockitoBean
    private HierarchyPropertyThreeLevelService hierarchyPropertyService;
    @MockitoBean
    private PropertyManager propertyManager;
    // A mocked boolean method returns false unless stubbed; only the snapshot-comparison test
    // turns `enableGenerateSnapshot` on.
    @MockitoBean
    private SnapshotProperties snapshotProperties;

    // The qualifier is required because two `JdbcTemplate` beans of the same type exist in the
    // context.
    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitor;
    @Autowired
    private SqlPerfDiagnoseService perfService;
    @Autowired
    private SqlIndexDiagnoseService indexService;
    @Autowired
    private PlanChangePerfDegradationDetectService planChangeService;
    @Autowired
    private OcpPerfSqlDiagnosisTaskService taskService;
    @Autowired
    private SqlDiagnosisServiceImpl diagnosisService;
    @Autowired
    private SqlDiagnosisUtilService diagnosisUtilService;
    @Autowired
    private DmlWithUnnecessaryPartitionDiagnoser dmlDiagnoser;
    @Autowired
    private ExecutionSpikeDiagnoser spikeDiagnoser;
    @Autowired
    private PartitionReadinessService partitionReadiness;
    @Autowired
    private ConfigurableEnvironment environment;
    @Autowired
    private ApplicationEventPublisher publisher;

    // These ids go into every inserted row and into the `Tenant` built in `setUp`, so the
    // services' queries for that tenant find the test rows; `SERVER` also prefixes the plan uid
    // strings passed to `explain`.
    private static final long OB_CLUSTER = 71L;
    private static final long OB_TENANT = 1002L;
    private static final long SERVER = 11L;
    private static final long DB = 500_001L;

    // JUnit creates a fresh instance per test method, so the nanoTime suffix gives each test its
    // own cluster name and task type. Rows left behind by other tests or runs then never match
    // this test's queries, and `tearDown` deletes only this test's rows.
    private final String clusterName = "diag" + System.nanoTime();
    private final String taskType = "TEST_" + clusterName;
    private Tenant tenant;

    @BeforeEach
    void setUp() {
        // Registered first as a catch-all returning empty, so tenant-level config falls back to
        // the environment values unless a test stubs a specific key.
        when(hierarchyPropertyService.getValue(any(), any(), any())).thenReturn(Optional.empty());
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setId(5L);
        cluster.setName(clusterName);
        cluster.setObClusterId(OB_CLUSTER);
        cluster.setObVersion("4.2.1.0");
        ObTenantEntity tenantEntity = ObTenantEntity.builder().id(6L).obTenantId(OB_TENANT).name("t1")
                .mode(TenantMode.MYSQL).obCluster(cluster).build();
        // Entity ids 5 (cluster) and 6 (tenant) must match the ids on the `Tenant` model below,
        // because the services resolve the tenant through these mocked lookups.
        when(clusterDaoManager.getByNameAndObClusterId(clusterName, OB_CLUSTER)).thenReturn(Optional.of(cluster));
        when(clusterDaoManager.nullSafeGetCluster(5L)).thenReturn(cluster);
        // This runs after the stubs are registered, which is still visible to callers because the
        // stubs return this same cluster object.
        cluster.setTenants(List.of(tenantEntity));
        when(tenantDaoManager.nullSafeGetTenantByTenantId(5L, 6L)).thenReturn(tenantEntity);
        // This is the tenant passed to every service call; its `clusterName` ties the service
        // queries to the rows tagged in the helpers.
        tenant = Tenant.builder().id(6L).obTenantId(OB_TENANT).name("t1").mode(TenantMode.MYSQL).clusterId(5L)
                .clusterName(clusterName).obClusterId(OB_CLUSTER).build();
    }

    // Deletes by `cluster_name` from each data table the tests write. The task table has no
    // cluster column here, so its rows are removed by the per-instance `task_type` instead.
    @AfterEach
    void tearDown() {
        for (String table : List.of("ob_hist_sql_audit_stat_0", "ob_hist_sqltext", "ob_hist_plan_cache_plan",
                "ob_hist_plan_explain", "ocp_perf_sql_diagnosis", "ob_hist_snapshot", "ob_hist_sql_audit_stat", "ob_hist_plan_cache_stat_0")) {
            monitor.update("DELETE FROM " + table + " WHERE cluster_name = ?", clusterName);
        }
        monitor.update("DELETE FROM ocp_perf_sql_diagnosis_task WHERE task_type = ?", taskType);
    }

    // Stores the same SQL as both `statement` and `sql_text` under database `db1` and user `u1`;
    // the perf test asserts `db_name` `db1` on the diagnosis row, which is the value written here.
    private void text(String sqlId, String sql) {
        monitor.update("INSERT INTO ob_hist_sqltext(ob_cluster_id, cluster_name, ob_tenant_id, ob_db_id, sql_id, "
                + "db_name, user_name, statement, sql_text) VALUES (?, ?, ?, ?, ?, 'db1', 'u1', ?, ?)",
                OB_CLUSTER, clusterName, OB_TENANT, DB, sqlId, sql, sql);
    }

    /**
     * One level-0 minute of a SQL: execs executions costing cpuUs each, touching partitions each.
     */
    private void stat(String sqlId, long beginUs, long execs, long cpuUs, long partitions) {
        // Derives every column from the arguments. For execs=100, cpuUs=30,000 and partitions=1:
        // `cpu_time` is 3,000,000, `max_cpu_time` 30,000, `elapsed_time` 6,000,000,
        // `affected_rows` 100 (one row per execution), `partition_count` 100, and the interval
        // runs from beginUs to beginUs+60,000,000 µs, which is also the `last_execute_time`.
        monitor.update("INSERT INTO ob_hist_sql_audit_stat_0(level, ob_cluster_id, cluster_name, ob_tenant_id, "
                + "ob_server_id, ob_db_id, sql_id, begin_interval_time, end_interval_time, executions, cpu_time, "
                + "max_cpu_time, elapsed_time, affected_rows, partition_count, table_scans, last_execute_time) "
                + "VALUES (0, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)", OB_CLUSTER, clusterName, OB_TENANT,
                SERVER, DB, sqlId, beginUs, beginUs + 60_000_000L, execs, execs * cpuUs, cpuUs, execs * cpuUs * 2,
                execs, execs * partitions, beginUs + 60_000_000L);
    }

    // The `sql_id` is fixed as `SQLPLAN` and `plan_type` as 1, with `collect_time` equal to the
    // first load time.
    private void plan(long planId, long hash, long firstLoadUs) {
        monitor.update("INSERT INTO ob_hist_plan_cache_plan(ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, "
                + "ob_db_id, sql_id, plan_id, plan_hash, plan_type, first_load_time, collect_time) "
                + "VALUES (?, ?, ?, ?, ?, 'SQLPLAN', ?, ?, 1, ?, ?)", OB_CLUSTER, clusterName, OB_TENANT, SERVER, DB,
                planId, hash, firstLoadUs, firstLoadUs);
    }

    // `depth` is set equal to `id`. Callers build `uid` as SERVER-planId-loadUs, using the same
    // plan id and load time as the matching `plan` row.
    private void explain(String uid, int id, String operator, String object, long collectUs) {
        monitor.update("INSERT INTO ob_hist_plan_explain(ob_cluster_id, cluster_name, ob_tenant_id, uid, id, depth, "
                + "operator, object_name, collect_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", OB_CLUSTER, clusterName,
                OB_TENANT, uid, id, id, operator, object, collectUs);
    }

    // Ordering by `sql_id` makes list positions deterministic; for example, `DML` sorts before
    // `SLOW` in the perf test.
    private List<Map<String, Object>> diagnoses() {
        return monitor.queryForList("SELECT sql_id, diag_type, db_name, plan_id, begin_interval_time "
                + "FROM ocp_perf_sql_diagnosis WHERE cluster_name = ? ORDER BY sql_id", clusterName);
    }

    @Test
    void perfRound_findsDegradedSqlAndPartitionHeavyDml_andAlarmsTheDegradation() {
        // Registers a task row for this `taskType` and returns its interval. The last test shows
        // the interval spans 300,000,000 µs (300 s) when the last argument is 300.
        OcpPerfSqlDiagnosisTaskEntity task = taskService.getNextExecution(3600L, taskType, 120L, 300L);
        long begin = task.getBeginIntervalTime();
        // SLOW ran 0.2 ms per execution before the window and 30 ms in it
        text("SLOW", "SELECT * FROM t1 WHERE c1 = ?");
        // The baseline minute starts 3 minutes before the window. Per-execution CPU goes from 200
        // µs to 30,000 µs, which crosses the configured 1,000 µs `cpuTimeLimitUs` and
        // `maxCpuTimeLimitUs`. The rate of 100 executions per 60 s (about 1.67/s) is above
        // `execPsLimit` 0.01.
        stat("SLOW", begin - 180_000_000L, 100, 200, 1);
        stat("SLOW", begin + 60_000_000L, 100, 30_000, 1);
        // DML touches 20 partitions per execution for one row
        text("DML", "UPDATE t2 SET c2 = ? WHERE c3 = ?");
        // With 400 executions and 20 partitions each, `partition_count` is 8,000 against 400
        // affected rows, which is 20 partitions per row changed.
        stat("DML", begin + 60_000_000L, 400, 2_000, 20);
        // steady and cheap
        text("FAST", "SELECT c1 FROM t3 WHERE id = ?");
        // Stays at 200 µs per execution in both minutes, under the 1,000 µs limit, so no diagnosis
        // row is expected for it.
        stat("FAST", begin - 180_000_000L, 100, 200, 1);
        stat("FAST", begin + 60_000_000L, 100, 200, 1);

        // The pair carries no server, and the interval is exactly the task's window.
        perfService.diagnoseAndPersistent(Pair.of(tenant, (ObServer) null),
                Interval.ofEpochMicro(begin, task.getEndIntervalTime()));
        // The final assertion reads this status back from `ocp_perf_sql_diagnosis_task`.
        diagnosisService.updateStatus(task, ObPerfTaskStatus.SUCCESS);

        List<Map<String, Object>> rows = diagnoses();
        assertEquals(List.of("DML", "SLOW"), rows.stream().map(r -> r.get("sql_id")).toList());
        assertEquals("DML_WITH_UNNECESSARY_PARTITION", rows.get(0).get("diag_type"));
        assertEquals("PERFORMANCE_DEGRADATION", rows.get(1).get("diag_type"));
        assertEquals("db1", rows.get(1).get("db_name"));
        ArgumentCaptor<OcpAlarm> alarm = ArgumentCaptor.forClass(OcpAlarm.class);
        // `verify` defaults to exactly one call, so only the degradation raises an alarm; the
        // partition-heavy DML diagnosis must not create one.
        verify(alarmService).create(alarm.capture());
        assertEquals("oas_anomaly_sql_from_sql_inspection_perf_degradation", alarm.getValue().getAlarmType());
        assertEquals("SLOW", alarm.getValue().getLabels().get("sql_id"));
        assertEquals("SUCCESS", monitor.queryForObject("SELECT status FROM ocp_perf_sql_diagnosis_task WHERE id = ?",
                String.class, task.getId()));
    }

    @Test
    void perfDegradation_comparesWithTheSnapshotOfAnHourBefore() {
        // The tenant-level value stubbed here leaves out `compareMin`, unlike the value in
        // `@TestPropertySource`.
        String key = "ocp.perf.sql-diag.performance-degradation-config";
        when(hierarchyPropertyService.getValue(5L, 6L, key)).thenReturn(Optional.of(
                "{\"enabled\":true,\"cpuTimeLimitUs\":1000,\"maxCpuTimeLimitUs\":1000,\"execPsLimit\":0.01}"));
        when(snapshotProperties.enableGenerateSnapshot(null)).thenReturn(true);
        // Publishing the key makes beans that listen for it reload the config, so the stubbed
        // tenant value takes effect.
        publisher.publishEvent(new EnvironmentChangeEvent(Set.of(key)));
        // Begins 10 minutes before now, so the 300 s window ends in the past.
        long begin = TimeUtils.toUs(Instant.now().minusSeconds(600));
        text("SLOW", "SELECT * FROM t1 WHERE c1 = ?");
        stat("SLOW", begin + 60_000_000L, 100, 30_000, 1);
        // The snapshot covers the two hours (7,200,000,000 µs) that end exactly at the window's
        // begin.
        monitor.update("INSERT INTO ob_hist_snapshot(cluster_id, ob_cluster_id, cluster_name, snapshot_id, "
                + "begin_interval_time, end_interval_time, auto_generated) VALUES (5, ?, ?, 1, ?, ?, 1)",
                OB_CLUSTER, clusterName, begin - 7_200_000_000L, begin);
        // The snapshot stat has 100 executions costing 20,000 µs in total, which is 200 µs each,
        // against 30,000 µs each in the window; no level-0 baseline row is written here.
        monitor.update("INSERT INTO ob_hist_sql_audit_stat(ob_cluster_id, cluster_name, snapshot_id, ob_tenant_id, "
                + "ob_server_id, ob_db_id, sql_id, begin_interval_time, end_interval_time, executions, cpu_time) "
                + "VALUES (?, ?, '1', ?, ?, ?, 'SLOW', ?, ?, 100, 20000)", OB_CLUSTER, clusterName, OB_TENANT,
                SERVER, DB, begin - 7_200_000_000L, begin);
        try {
            perfService.diagnoseAndPersistent(Pair.of(tenant, (ObServer) null),
                    Interval.ofEpochMicro(begin, begin + 300_000_000L));
        } finally {
            // Restored in finally so later tests see an empty tenant value even if the service
            // call throws.
            when(hierarchyPropertyService.getValue(5L, 6L, key)).thenReturn(Optional.empty());
            publisher.publishEvent(new EnvironmentChangeEvent(Set.of(key)));
        }

        List<Map<String, Object>> rows = diagnoses();
        assertEquals(1, rows.size());
        assertEquals("PERFORMANCE_DEGRADATION", rows.get(0).get("diag_type"));
        // `diag_param` recording `HOURS` shows the comparison was made against the hourly
        // snapshot.
        assertTrue(monitor.queryForObject("SELECT diag_param FROM ocp_perf_sql_diagnosis WHERE cluster_name = ?",
                String.class, clusterName).contains("\"timeUnit\":\"HOURS\""));
    }

    @Test
    void indexRound_findsHintWhoseIndexThePlanDoesNotUse() {
        // Both SQLs below run 100 times in one minute at 30,000 µs each, above the
        // ineffective-hint limits of 1,000 µs and 0.01 executions per second, so they differ only
        // in their plans.
        long begin = TimeUtils.toUs(Instant.now().minusSeconds(600));
        text("HINT", "SELECT /*+ INDEX(t1 idx_c1) */ * FROM t1 WHERE c1 = ?");
        stat("HINT", begin, 100, 30_000, 1);
        text("HINT_OK", "SELECT /*+ INDEX(t1 idx_c2) */ * FROM t1 WHERE c2 = ?");
        stat("HINT_OK", begin, 100, 30_000, 1);
        // Written directly because `plan` fixes the `sql_id`: plan 1 belongs to `HINT` and plan 2
        // to `HINT_OK`, and both were loaded at the window's begin.
        monitor.update("INSERT INTO ob_hist_plan_cache_plan(ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, "
                + "ob_db_id, sql_id, plan_id, plan_hash, first_load_time, collect_time) VALUES "
                + "(?, ?, ?, ?, ?, 'HINT', 1, 1, ?, ?), (?, ?, ?, ?, ?, 'HINT_OK', 2, 2, ?, ?)",
                OB_CLUSTER, clusterName, OB_TENANT, SERVER, DB, begin, begin,
                OB_CLUSTER, clusterName, OB_TENANT, SERVER, DB, begin, begin);
        // Plan 1 full-scans `t1` with no index, although `HINT` names `idx_c1`; plan 2 range-scans
        // `t1(idx_c2)`, the index its hint asks for.
        explain(SERVER + "-1-" + begin, 0, "TABLE FULL SCAN", "t1", begin);
        explain(SERVER + "-2-" + begin, 0, "TABLE RANGE SCAN", "t1(idx_c2)", begin);

        indexService.diagnoseAndPersistent(Pair.of(tenant, (ObServer) null),
                Interval.ofEpochMicro(begin, begin + 300_000_000L));

        List<Map<String, Object>> rows = diagnoses();
        assertEquals(1, rows.size());
        assertEquals("HINT", rows.get(0).get("sql_id"));
        assertEquals("INEFFECTIVE_HINT", rows.get(0).get("diag_type"));
        // The stored `plan_id` points at the plan that ignored the hint.
        assertEquals(1L, ((Number) rows.get(0).get("plan_id")).longValue());
    }

    @Test
    void planChange_findsDegradedNewPlan_alarms_andIsFoundAsDiagnosedPlan() {
        // The window begins 15 minutes ago. The old plan loads 600 s before it, and the new plan
        // loads 30 s into the 300 s window, so only plan 2 appears inside the window.
        long begin = TimeUtils.toUs(Instant.now().minusSeconds(900));
        long oldLoad = begin - 600_000_000L;
        long newLoad = begin + 30_000_000L;
        text("SQLPLAN", "SELECT * FROM t1 WHERE c1 = ? AND c2 = ?");
        plan(1, 111, oldLoad);
        plan(2, 222, newLoad);
        // The old plan range-scans through `idx_c1`, while the new plan full-scans `t1`.
        explain(SERVER + "-1-" + oldLoad, 0, "TABLE RANGE SCAN", "t1(idx_c1)", oldLoad);
        explain(SERVER + "-2-" + newLoad, 0, "TABLE FULL SCAN", "t1", newLoad);
        // 0.5 ms per execution before the new plan, 40 ms after
        stat("SQLPLAN", newLoad - 120_000_000L, 100, 500, 1);
        // One minute ends 60 s before `newLoad` and the other starts 60 s after it, so
        // per-execution CPU goes from 500 µs to 40,000 µs (80 times) across the change.
        stat("SQLPLAN", newLoad + 60_000_000L, 100, 40_000, 1);

        Interval interval = Interval.ofEpochMicro(begin, begin + 300_000_000L);
        planChangeService.diagnoseAndPersistent(Pair.of(tenant, (ObServer) null), interval);

        List<Map<String, Object>> rows = diagnoses();
        assertEquals(1, rows.size());
        assertEquals("PERFORMANCE_DEGRADATION_AFTER_PLAN_CHANGED", rows.get(0).get("diag_type"));
        assertEquals(2L, ((Number) rows.get(0).get("plan_id")).longValue());
        ArgumentCaptor<OcpAlarm> alarm = ArgumentCaptor.forClass(OcpAlarm.class);
        verify(alarmService).create(alarm.capture());
        assertEquals("oas_anomaly_sql_from_sql_inspection_plan_changed", alarm.getValue().getAlarmType());

        // Only cluster and tenant are set in this context; the SQL and interval come from the
        // query param.
        SqlStatDataContext context = SqlStatDataContext.builder().obClusterId(OB_CLUSTER).clusterName(clusterName)
                .obTenantId(OB_TENANT).build();
        // The diagnosed plan is reported by the new plan's uid, as built in `explain` above.
        assertEquals(Set.of(SERVER + "-2-" + newLoad), diagnosisUtilService.getDiagnosedPlanUid(context,
                QueryTopPlanParam.builder().sqlId("SQLPLAN").interval(interval).build()));
    }

    @Test
    void planChange_fallsBackToThePlanStatsOfBothPlans() {
        // The timeline matches the previous test, but the SQL-level stats below stay flat.
        long begin = TimeUtils.toUs(Instant.now().minusSeconds(900));
        long oldLoad = begin - 600_000_000L;
        long newLoad = begin + 30_000_000L;
        text("SQLPLAN", "SELECT * FROM t1 WHERE c1 = ? AND c2 = ?");
        plan(1, 111, oldLoad);
        plan(2, 222, newLoad);
        explain(SERVER + "-1-" + oldLoad, 0, "TABLE RANGE SCAN", "t1(idx_c1)", oldLoad);
        explain(SERVER + "-2-" + newLoad, 0, "TABLE FULL SCAN", "t1", newLoad);
        // the SQL as a whole stays at 2 ms, but the new plan's own executions cost 40 ms
        stat("SQLPLAN", newLoad - 120_000_000L, 100, 2_000, 1);
        // At 2,000 µs per execution in both minutes, the SQL-level stats alone show no change.
        stat("SQLPLAN", newLoad + 60_000_000L, 100, 2_000, 1);
        String planStat = "INSERT INTO ob_hist_plan_cache_stat_0(ob_cluster_id, cluster_name, ob_tenant_id, "
                + "ob_server_id, ob_db_id, sql_id, plan_id, first_load_time, plan_hash, begin_interval_time, "
                + "end_interval_time, executions, cpu_time) VALUES (?, ?, ?, ?, ?, 'SQLPLAN', ?, ?, ?, ?, ?, 100, ?)";
        // Plan 1 costs 50,000 µs over 100 executions (500 µs each) in the minute ending 60 s
        // before `newLoad`; plan 2 costs 4,000,000 µs over 100 (40,000 µs each) in the minute
        // after.
        monitor.update(planStat, OB_CLUSTER, clusterName, OB_TENANT, SERVER, DB, 1, oldLoad, 111,
                newLoad - 120_000_000L, newLoad - 60_000_000L, 50_000);
        monitor.update(planStat, OB_CLUSTER, clusterName, OB_TENANT, SERVER, DB, 2, newLoad, 222,
                newLoad + 60_000_000L, newLoad + 120_000_000L, 4_000_000);

        planChangeService.diagnoseAndPersistent(Pair.of(tenant, (ObServer) null),
                Interval.ofEpochMicro(begin, begin + 300_000_000L));

        List<Map<String, Object>> rows = diagnoses();
        assertEquals(1, rows.size());
        // The diagnosis is attributed to the new plan, which can only be found from these per-plan
        // rows.
        assertEquals(2L, ((Number) rows.get(0).get("plan_id")).longValue());
    }

    @Test
    void executionSpikeTargets_areCappedByTheConfiguredLimit() {
        // A `limit` of 1 caps how many targets are returned, with a low 0.1 executions-per-second
        // threshold.
        String key = "ocp.perf.sql-diag.execution-spike-config";
        when(hierarchyPropertyService.getValue(5L, 6L, key)).thenReturn(Optional.of(
                "{\"enabled\":true,\"execPsLimit\":0.1,\"limit\":1}"));
        publisher.publishEvent(new EnvironmentChangeEvent(Set.of(key)));
        // Integer divide-then-multiply truncates to a whole minute in µs; for example, 125,000,000
        // becomes 120,000,000, so the inserted minute starts on a boundary.
        long begin = TimeUtils.toUs(Instant.now().minusSeconds(600)) / 60_000_000L * 60_000_000L;
        // Over 60 s, `SPIKE1` runs at about 1.67/s and `SPIKE2` at about 3.33/s, both above 0.1,
        // so only the cap of 1 can drop one of them.
        stat("SPIKE1", begin, 100, 1_000, 1);
        stat("SPIKE2", begin, 200, 1_000, 1);
        try {
            // Calls the diagnoser directly, without persisting, over a 120 s window that covers
            // the inserted minute.
            List<SqlAuditRawStatEntity> targets = spikeDiagnoser.getDiagnoseTargets(
                    Pair.of(tenant, (ObServer) null), Interval.ofEpochMicro(begin, begin + 120_000_000L));
            // The one target kept is the one with more executions.
            assertEquals(List.of("SPIKE2"), targets.stream().map(SqlAuditRawStatEntity::getSqlId).toList());
        } finally {
            when(hierarchyPropertyService.getValue(5L, 6L, key)).thenReturn(Optional.empty());
            publisher.publishEvent(new EnvironmentChangeEvent(Set.of(key)));
        }
    }

    @Test
    void nextExecution_continuesWhereTheLastRoundEnded_andStatusIsSetOnlyFromRunning() {
        // With 300 as the last argument, the window is 300 s in µs.
        OcpPerfSqlDiagnosisTaskEntity first = taskService.getNextExecution(3600L, taskType, 120L, 300L);
        assertEquals(300_000_000L, first.getEndIntervalTime() - first.getBeginIntervalTime());
        OcpPerfSqlDiagnosisTaskEntity second = taskService.getNextExecution(3600L, taskType, 120L, 300L);
        // Each call continues from the previous window's end, so no gap or overlap occurs between
        // rounds.
        assertEquals(first.getEndIntervalTime(), second.getBeginIntervalTime());

        // The first update is accepted while the task is running. The second returns false because
        // the task already holds `FAILED`, so a finished status is not overwritten.
        assertTrue(diagnosisService.updateStatus(first, ObPerfTaskStatus.FAILED));
        assertFalse(diagnosisService.updateStatus(first, ObPerfTaskStatus.SUCCESS));
    }

    @Test
    void roundsWaitForTheirMonitordbTables() {
        // A table created by the schema scripts counts as ready, while a name with no table does
        // not.
        assertTrue(partitionReadiness.isReady(DatabaseScope.Monitordb, "ocp_perf_sql_diagnosis_task"));
        assertFalse(partitionReadiness.isReady(DatabaseScope.Monitordb, "ocp_perf_sql_diagnosis_missing"));
        // Checks that a hash-partitioned table is also reported ready; it is dropped in finally so
        // reruns can create it again.
        monitor.execute("CREATE TABLE IF NOT EXISTS sql_diag_hash_test (id INT PRIMARY KEY) PARTITION BY HASH(id) PARTITIONS 2");
        try {
            assertTrue(partitionReadiness.isReady(DatabaseScope.Monitordb, "sql_diag_hash_test"));
        } finally {
            monitor.execute("DROP TABLE sql_diag_hash_test");
        }
    }

    @Test
    void diagnoserConfig_isReloadedOnlyForItsOwnKey() {
        String key = "ocp.perf.sql-diag.dml-with-unnecessary-partition-config";
        String planKey = "ocp.perf.sql-diag.performance-degradation-after-plan-changed-config";
        // Both start enabled from the environment defaults, before any reload.
        assertTrue(dmlDiagnoser.isEnable(tenant));
        assertTrue(planChangeService.isEnable(tenant));
        // `addFirst` gives these values priority over every other property source.
        environment.getPropertySources().addFirst(new MapPropertySource("reload", Map.of(
                key, "{\"enabled\":false}", planKey, "{\"enabled\":false}")));
        try {
            // The source already says disabled, yet the diagnoser stays enabled, so config is
            // reloaded only when an event names its own key.
            publisher.publishEvent(new EnvironmentChangeEvent(Set.of("some.other.key")));
            assertTrue(dmlDiagnoser.isEnable(tenant));

            publisher.publishEvent(new EnvironmentChangeEvent(Set.of(key, planKey)));
            assertFalse(dmlDiagnoser.isEnable(tenant));
            assertFalse(planChangeService.isEnable(tenant));
        } finally {
            // Removing the source and publishing both keys again makes the beans reload the
            // defaults, so later tests in the shared context find them enabled.
            environment.getPropertySources().remove("reload");
            publisher.publishEvent(new EnvironmentChangeEvent(Set.of(key, planKey)));
        }
    }
}
