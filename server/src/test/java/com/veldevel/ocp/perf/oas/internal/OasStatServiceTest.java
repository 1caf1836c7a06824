/*
 * Runs the real cluster and tenant overview services and the four monitordb accessors against the
 * MariaDB of OasMonitordbConfig. Transactions, sessions, deadlocks, authorization and cluster
 * lookups are mocked. setUp empties the monitordb tables and the metadb outline history. It then
 * writes sample, statistics, diagnosis, high-risk, stat and outline rows whose counts are known in
 * advance. The tests read those counts back through the all-in-one cluster stat, the per-slice
 * async methods, the per-tenant stat and the session stat service.
 */
package com.veldevel.ocp.perf.oas.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.info.OcpBuildInfo;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.security.AuthorizationFacade;
import com.veldevel.ocp.core.security.organization.OrganizationResourceManager;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.thread.ThreadPoolManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.DeadLockService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantSessionService;
import com.veldevel.ocp.obops.tenant.model.TenantSessionCount;
import com.veldevel.ocp.obops.tenant.model.deadlock.DeadLock;
import com.veldevel.ocp.perf.oas.OasProperties;
import com.veldevel.ocp.perf.oas.OasStatService;
import com.veldevel.ocp.perf.oas.OasStatServiceAsync;
import com.veldevel.ocp.perf.oas.internal.access.OasDiagnosisDbAccessImpl;
import com.veldevel.ocp.perf.oas.internal.access.OasHighRiskSqlDbAccessImpl;
import com.veldevel.ocp.perf.oas.internal.access.OasNewSqlDbAccessImpl;
import com.veldevel.ocp.perf.oas.internal.access.OasSampleDataDbAccessImpl;
import com.veldevel.ocp.perf.oas.model.OasClusterStat;
import com.veldevel.ocp.perf.oas.model.OasTenantSessionStat;
import com.veldevel.ocp.perf.oas.model.OasTenantSqlStat;
import com.veldevel.ocp.perf.sql.SqlStatProperties;
import com.veldevel.ocp.perf.sql.diag.internal.OutlineServiceImpl;
import com.veldevel.ocp.perf.transaction.ObTransactionDiagService;
import com.veldevel.ocp.perf.transaction.model.ClusterTransStat;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cloud.context.scope.refresh.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * The SQL and health overview of clusters and tenants over monitordb rows written here: slow, anomaly,
 * high-risk and new SQL counted by the four monitordb accessors (v1 and v2 tables), with transaction,
 * session, deadlock and outline counts, all-in-one and sliced.
 */
@SpringJUnitConfig(OasStatServiceTest.Config.class)
@TestPropertySource(properties = {"ocp.env=private", "ocp.perf.oas.stat.enabled=true", "ocp.edition=ENTERPRISE",
        "ocp.perf.oas.thread-count=4"})
class OasStatServiceTest {

    @Configuration
    @Import({OasMonitordbConfig.class, OasStatServiceImpl.class, OasStatServiceAsyncImpl.class,
            OasSessionStatServiceImpl.class, OasSampleDataDbAccessImpl.class, OasDiagnosisDbAccessImpl.class,
            OasNewSqlDbAccessImpl.class, OasHighRiskSqlDbAccessImpl.class, OasProperties.class,
            SqlStatProperties.class, ThreadPoolManager.class, OutlineServiceImpl.class, ResourceFilterHelper.class,
            AuthenticationFacade.class, OcpBuildInfo.class})
    static class Config {
        // Static, so Spring can register this scope post-processor without first creating Config.
        // It supplies the refresh scope to any bean declared in that scope.
        @Bean
        static RefreshScope refreshScope() {
            return new RefreshScope();
        }
    }

    // Every row written below uses these values, and so does the cluster entity, so the cluster
    // filters of the queries match.
    static final long OB_CLUSTER_ID = 100L;
    static final String CLUSTER = "c1";

    @MockitoBean
    ClusterDaoManager clusterDaoManager;
    @MockitoBean
    TenantDaoManager tenantDaoManager;
    @MockitoBean
    ObTransactionDiagService transactionDiagService;
    @MockitoBean
    TenantSessionService tenantSessionService;
    @MockitoBean
    DeadLockService deadLockService;
    @MockitoBean
    AuthorizationFacade authorizationFacade;
    @MockitoBean
    OrganizationResourceManager organizationResourceManager;

    @Autowired
    OasStatService statService;
    @Autowired
    OasStatServiceAsync statServiceAsync;
    @Autowired
    @Qualifier("monitorJdbcTemplate")
    JdbcTemplate monitor;
    @Autowired
    @Qualifier("metaJdbcTemplate")
    JdbcTemplate meta;

    final OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
    ObClusterEntity cluster;
    ObTenantEntity t1;
    ObTenantEntity sys;

    // Tenants are added as sys, then t1. setUp reads them back by index 0 and 1, so that order
    // must be kept.
    static ObClusterEntity cluster() {
        ObClusterEntity c = ObClusterEntity.builder().id(1L).obClusterId(OB_CLUSTER_ID).name(CLUSTER).obVersion("4.2.1")
                .status(ObClusterStatus.RUNNING).build();
        ObTenantEntity sys = ObTenantEntity.builder().id(10L).obTenantId(1L).name("sys").build();
        ObTenantEntity t1 = ObTenantEntity.builder().id(11L).obTenantId(1001L).name("t1").build();
        c.setTenants(new ArrayList<>(List.of(sys, t1)));
        return c;
    }

    @BeforeEach
    void setUp() {
        for (String t : OasMonitordbConfig.TABLES) {
            monitor.update("DELETE FROM " + t);
        }
        // The outline history is in metadb and is not in TABLES, so it is cleared here.
        meta.update("DELETE FROM ob_outline_history");
        cluster = cluster();
        sys = cluster.getTenants().get(0);
        t1 = cluster.getTenants().get(1);
        when(clusterDaoManager.allCluster()).thenReturn(List.of(cluster));
        when(clusterDaoManager.nullSafeGetCluster(1L)).thenReturn(cluster);
        // The mock supplies the long and pending transaction counts (2 and 1) that both cluster
        // tests assert.
        when(transactionDiagService.getClusterTransStat(anyList())).thenReturn(List.of(ClusterTransStat.builder()
                .obClusterId(OB_CLUSTER_ID).clusterName(CLUSTER).longTransactionCount(2L).pendingTransactionCount(1L)
                .build()));
        // Sys has 3 sessions and t1 has 5, which sum to the cluster's 8. Their active sessions, 1
        // and 2, sum to 3.
        when(tenantSessionService.countSession(any())).thenReturn(List.of(
                new TenantSessionCount(1L, 10L, "sys", 3L, 1L), new TenantSessionCount(1001L, 11L, "t1", 5L, 2L)));
        // Only t1 gets a deadlock, so both the cluster count and t1's count come to 1.
        when(deadLockService.listDeadlocks(any(), any())).thenAnswer(
                i -> "t1".equals(i.<ObTenantEntity>getArgument(1).getName()) ? List.of(new DeadLock()) : List.of());

        // Times are in microseconds. day is the midnight (UTC) of the day holding us. For example,
        // with now at 00:30, us falls at 23:30 the day before, and day is that day's midnight.
        long us = TimeUtils.toUs(now.minusHours(1));
        long day = TimeUtils.toUs(now.minusHours(1).truncatedTo(ChronoUnit.DAYS));
        long old = TimeUtils.toUs(now.minusDays(3));
        // slow SQL: s1, s2 sampled in v1, s2 again and s3 in v2 (3 distinct) + 2 SQL in the v1 statistics
        sample("", 1, "s1", us, 0);
        sample("", 2, "s2", us, 0);
        sample("_v2", 3, "s2", us, 0);
        // Only this sample records parallel workers (4); the other samples record 0.
        sample("_v2", 4, "s3", us, 4);
        // This second s3 row lies two days back, outside the last-24h window of the tenant stat.
        // That stat still expects 5.
        sample("_v2", 5, "s3", TimeUtils.toUs(now.minusDays(2)), 0);
        // s1 is in both the statistics and the samples and is counted in each, which gives 2 + 3 =
        // 5.
        monitor.update("INSERT INTO ob_hist_sql_audit_sample_statistics (ob_cluster_id, cluster_name, ob_tenant_id, "
                + "sql_id, begin_interval_time, end_interval_time, executions) VALUES (?,?,?,?,?,?,1),(?,?,?,?,?,?,1)",
                OB_CLUSTER_ID, CLUSTER, 1001L, "s1", us, us + 60_000_000L, OB_CLUSTER_ID, CLUSTER, 1001L, "s4", us,
                us + 60_000_000L);
        // anomaly SQL: one diagnosis
        monitor.update("INSERT INTO ocp_perf_sql_diagnosis (ob_cluster_id, cluster_name, ob_tenant_id, sql_id, diag_type, "
                + "begin_interval_time, end_interval_time) VALUES (?,?,?,?,?,?,?)", OB_CLUSTER_ID, CLUSTER, 1001L, "a1",
                "CPU_TIME_PROPORTION_HIGH", us, us + 60_000_000L);
        // high-risk SQL: h1 in the texts and in the audit (one SQL), h2 in the v2 texts
        monitor.update("INSERT INTO ob_hist_high_risk_sql_text (ob_cluster_id, cluster_name, ob_tenant_id, sql_id, "
                + "risk_type, first_seen_time, collect_time) VALUES (?,?,?,?,?,?,?)", OB_CLUSTER_ID, CLUSTER, 1001L, "h1",
                "DELETE_WITHOUT_WHERE", us, day);
        // h1 appears again here with a different risk type, and the expected high-risk count of 2
        // counts it once.
        monitor.update("INSERT INTO ob_hist_high_risk_sql_audit (ob_cluster_id, cluster_name, ob_tenant_id, sql_id, "
                + "risk_type, request_time, collect_time) VALUES (?,?,?,?,?,?,?)", OB_CLUSTER_ID, CLUSTER, 1001L, "h1",
                "FULL_SCAN", us, day);
        monitor.update("INSERT INTO ob_hist_high_risk_sql_text_v2 (ob_cluster_id, cluster_name, ob_tenant_id, sql_id, "
                + "risk_type, first_seen_time, collect_time) VALUES (?,?,?,?,?,?,?)", OB_CLUSTER_ID, CLUSTER, 1001L, "h2",
                "DROP", us, day);
        // new SQL: n1 runs only now; o1 ran 3 days ago too
        stat0("n1", us);
        stat0("o1", us);
        // This row from three days back is what keeps o1 out of the new SQL, so the count is 1.
        stat0("o1", old);
        // outlines: one created 2 days ago, one dropped
        outline("CREATE", now.minusDays(2));
        outline("DROP", now.minusDays(1));
    }

    // v is the table suffix, "" or "_v2". Every sample uses database 5 and user 7, with 2 s
    // elapsed and 1 s of CPU.
    private void sample(String v, long requestId, String sqlId, long requestTimeUs, long workers) {
        monitor.update("INSERT INTO ob_hist_sql_audit_sample" + v + " (ob_cluster_id, cluster_name, ob_tenant_id, "
                + "ob_db_id, ob_user_id, sql_id, request_id, request_time, elapsed_time, cpu_time, used_worker_count) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?)", OB_CLUSTER_ID, CLUSTER, 1001L, 5L, 7L, sqlId, requestId,
                requestTimeUs, 2_000_000L, 1_000_000L, workers);
    }

    // Writes a one-minute row starting at beginUs with a single execution.
    private void stat0(String sqlId, long beginUs) {
        monitor.update("INSERT INTO ob_hist_sql_audit_stat_0 (ob_cluster_id, cluster_name, ob_tenant_id, sql_id, "
                + "begin_interval_time, end_interval_time, executions) VALUES (?,?,?,?,?,?,1)", OB_CLUSTER_ID, CLUSTER,
                1001L, sqlId, beginUs, beginUs + 60_000_000L);
    }

    // Both rows belong to tenant id 11 (t1) and are named after their operation, e.g. ol_CREATE.
    private void outline(String op, OffsetDateTime at) {
        meta.update("INSERT INTO ob_outline_history (tenant_id, outline_name, operation_type, create_time) "
                + "VALUES (?,?,?,?)", 11L, "ol_" + op, op, Timestamp.from(at.toInstant()));
    }

    @Test
    void clusterOverviewCountsEverySource() {
        List<OasClusterStat> stats = statService.getAllClusterStat(now);
        assertEquals(1, stats.size());
        OasClusterStat s = stats.get(0);
        // 2 SQL from the statistics + 3 distinct sampled SQL
        assertEquals(5L, s.getSlowSqlCount());
        // One anomaly from the single diagnosis row. The high-risk count is h1 plus h2, and the
        // new SQL is n1.
        assertEquals(1L, s.getAnomalySqlCount());
        assertEquals(2L, s.getHighRiskSqlCount());
        assertEquals(1L, s.getNewSqlCount());
        assertEquals(2L, s.getLongTransactionCount());
        assertEquals(1L, s.getPendingTransactionCount());
        assertEquals(8L, s.getSessionCount());
        assertEquals(3L, s.getActiveSessionCount());
        assertEquals(1L, s.getDeadLockCount());
        assertEquals(1L, s.getOptimizedCount());
        // The query start echoes the now passed in.
        assertEquals(now, s.getQueryStartTime());
    }

    @Test
    void dashboardSlicesAndTenantStats() {
        // Each slice returns one entry per cluster and repeats the matching numbers from the
        // all-in-one stat.
        assertEquals(CLUSTER, statServiceAsync.getAllClusterStatClusterInfo(now).get(0).getClusterName());
        var sql = statServiceAsync.getAllClusterStatSqlWithOutNew(now).get(0);
        assertEquals(List.of(5L, 1L, 2L), List.of(sql.getSlowSqlCount(), sql.getAnomalySqlCount(), sql.getHighRiskSqlCount()));
        assertEquals(1L, statServiceAsync.getAllClusterStatSqlNewOnly(now).get(0).getNewSqlCount());
        assertEquals(2L, statServiceAsync.getAllClusterStatTransaction().get(0).getLongTransactionCount());
        assertEquals(1L, statServiceAsync.getAllClusterStatSession().get(0).getDeadLockCount());
        assertEquals(1L, statServiceAsync.getAllClusterStatOutLine(now).get(0).getOptimizedCount());

        // Every row is written under obTenantId 1001, so t1 (id 11) gets all the counts over the
        // last 24 hours and sys (id 10) gets none.
        List<OasTenantSqlStat> tenants = statService.getTenantSqlStat(1L, now.minusHours(24), now);
        OasTenantSqlStat t = tenants.stream().filter(x -> x.getTenantId() == 11L).findAny().orElseThrow();
        assertEquals(List.of(5L, 1L, 2L, 1L),
                List.of(t.getSlowSqlCount(), t.getAnomalySqlCount(), t.getHighRiskSqlCount(), t.getNewSqlCount()));
        OasTenantSqlStat s = tenants.stream().filter(x -> x.getTenantId() == 10L).findAny().orElseThrow();
        assertEquals(0L, s.getSlowSqlCount());
    }

    @Autowired
    com.veldevel.ocp.perf.oas.OasSessionStatService sessionStatService;

    @Test
    void tenantSessionsAndDeadlocksSkipUnreachableCluster() {
        List<OasTenantSessionStat> sessions = sessionStatService.getTenantSessionStat(cluster);
        OasTenantSessionStat t = sessions.stream().filter(x -> x.getTenantId() == 11L).findAny().orElseThrow();
        // The counts are t1's own: 5 sessions, 2 active and one deadlock.
        assertEquals(List.of(5L, 2L, 1L), List.of(t.getSessionCount(), t.getActiveSessionCount(), t.getDeadLockCount()));

        // With the cluster STOPPED, the same call yields an empty list.
        cluster.setStatus(ObClusterStatus.STOPPED);
        assertEquals(List.of(), sessionStatService.getTenantSessionStat(cluster));
    }
}
