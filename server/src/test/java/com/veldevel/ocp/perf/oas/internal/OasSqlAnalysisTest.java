/*
 * Runs the real OAS tuning, root-cause and curing services against the monitordb of
 * OasMonitordbConfig. Cluster and tenant lookups, table indexes, plan binding, the degradation
 * rule and the alarm service are mocked. setUp empties the tables and builds one cluster with a
 * sys tenant, a tenant t1 and one server. It then writes per-minute stat rows and texts for q1 and
 * q2. Each test calls one service and checks the result that the service derives from those rows.
 */
package com.veldevel.ocp.perf.oas.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyDouble;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.i18n.I18nServiceImpl;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.thread.ThreadPoolManager;
import com.veldevel.ocp.monitor.internal.MetricDataServiceImpl;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.database.model.TableIndex;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.perf.data.access.sql.SqlAuditRawStatDbAccessImpl;
import com.veldevel.ocp.perf.data.access.sql.SqlTextDbAccessImpl;
import com.veldevel.ocp.perf.oas.OasSqlTuningService;
import com.veldevel.ocp.perf.oas.internal.enums.AnomalyEvent;
import com.veldevel.ocp.perf.oas.internal.model.AnomalySql;
import com.veldevel.ocp.perf.oas.internal.model.RootCause;
import com.veldevel.ocp.perf.oas.model.SqlTuningAdvice;
import com.veldevel.ocp.perf.sql.SqlInfoCacheService;
import com.veldevel.ocp.perf.sql.SqlPerfConfigProperties;
import com.veldevel.ocp.perf.sql.SqlStatContextService;
import com.veldevel.ocp.perf.sql.SqlTextService;
import com.veldevel.ocp.perf.sql.diag.SqlTuningService;
import com.veldevel.ocp.perf.sql.diag.internal.SqlDiagnoseContextService;
import com.veldevel.ocp.perf.sql.diag.internal.advisor.IndexCreationAdvisor;
import com.veldevel.ocp.perf.sql.diag.internal.advisor.PlanBindingAdvisor;
import com.veldevel.ocp.perf.sql.diag.internal.diagnoser.PerformanceDegradationDiagnoser;
import com.veldevel.ocp.perf.sql.internal.SqlAuditRawStatServiceImpl;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * Index advice for the top SQL of a tenant and of a cluster, root-cause analysis of a CPU anomaly against a
 * baseline, and the scheduled curing inspection that raises alarms for the SQL behind a hot server; over
 * SQL stats, texts and metrics written to the monitordb here.
 */
@SpringJUnitConfig(OasSqlAnalysisTest.Config.class)
@TestPropertySource(properties = {"ocp.env=private"})
class OasSqlAnalysisTest {

    // Imports the real classes under test and their collaborators. Any other dependency comes from
    // the @MockitoBean fields below.
    @Configuration
    @Import({OasMonitordbConfig.class, OasSqlTuningServiceImpl.class, OasAnomalyEventRootCauseAnalysisService.class,
            OasSqlCuringService.class, OasSqlCuringSchedule.class, SqlAuditRawStatServiceImpl.class,
            SqlAuditRawStatDbAccessImpl.class, SqlInfoCacheService.class, SqlTextService.class,
            SqlTextDbAccessImpl.class, SqlStatContextService.class, IndexCreationAdvisor.class,
            SqlPerfConfigProperties.class, ThreadPoolManager.class, I18nServiceImpl.class, MetricDataServiceImpl.class})
    static class Config {
        @Bean
        StaticMessageSource messageSource() {
            return new StaticMessageSource();
        }
    }

    // Each mock takes the place of its type in the context. The mocks are reset after every test,
    // which is why setUp stubs them again.
    @MockitoBean
    ClusterDaoManager clusterDaoManager;
    @MockitoBean
    TenantDaoManager tenantDaoManager;
    @MockitoBean
    SqlDiagnoseContextService diagContextService;
    @MockitoBean
    PerformanceDegradationDiagnoser performanceDegradationDiagnoser;
    @MockitoBean
    PlanBindingAdvisor planBindingAdvisor;
    @MockitoBean
    OcpAlarmService alarmService;
    @MockitoBean
    SqlTuningService sqlTuningService;

    @Autowired
    OasSqlTuningService tuningService;
    @Autowired
    OasAnomalyEventRootCauseAnalysisService rootCauseService;
    @Autowired
    OasSqlCuringSchedule curingSchedule;
    // Selects the monitordb template of the two JdbcTemplate beans.
    @Autowired
    @Qualifier("monitorJdbcTemplate")
    JdbcTemplate monitor;

    // Truncated to whole minutes so that the stat rows and the query windows line up. For example,
    // with now at 10:07:00 the q1 row spans 10:04–10:05, inside the 10:02–10:07 window of the
    // root-cause test.
    final OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES);
    ObClusterEntity cluster;

    @BeforeEach
    void setUp() {
        // Clears the rows of earlier tests so that every count below comes only from this setUp.
        for (String t : OasMonitordbConfig.TABLES) {
            monitor.update("DELETE FROM " + t);
        }
        // obClusterId 100, obTenantId 1001 and server 21 match the literals in the stat and text
        // inserts. Ids 1 and 11 are the ids the services are called with.
        cluster = ObClusterEntity.builder().id(1L).obClusterId(100L).name("c1").build();
        ObTenantEntity sys = ObTenantEntity.builder().id(10L).obTenantId(1L).name("sys").mode(TenantMode.MYSQL).build();
        ObTenantEntity t1 = ObTenantEntity.builder().id(11L).obTenantId(1001L).name("t1").mode(TenantMode.MYSQL).build();
        cluster.setTenants(new ArrayList<>(List.of(sys, t1)));
        cluster.setServers(new ArrayList<>(List.of(
                ObServerEntity.builder().id(21L).obServerId(21L).ip("127.0.0.5").port(2882).build())));
        when(clusterDaoManager.nullSafeGetCluster(1L)).thenReturn(cluster);
        when(clusterDaoManager.allCluster()).thenReturn(List.of(cluster));
        when(tenantDaoManager.nullSafeGetTenantByTenantId(1L, 11L)).thenReturn(t1);
        // Only orders(id) is indexed. q2 filters on id and is covered; q1 filters on user_id, so
        // the advice test expects a single advice, for q1 on user_id.
        when(diagContextService.getTableIndexes(any(), any())).thenReturn(
                Map.of("orders", List.of(new TableIndex("orders", "PRIMARY", List.of("id")))));
        // The plan binding advisor always answers with no advice, so index creation is the only
        // advice left to check.
        when(planBindingAdvisor.advise(any(ObClusterEntity.class), any(SqlAuditStatSummary.class), any(Interval.class)))
                .thenReturn(List.of());
        // the diagnoser's rule: current average CPU time above twice the earlier one
        when(performanceDegradationDiagnoser.isPerfDegree(anyDouble(), anyDouble(), any(SqlAuditStatSummary.class)))
                .thenAnswer(i -> i.<Double>getArgument(0) > 2 * i.<Double>getArgument(1));

        // q1 burns the server's CPU now (900 ms per execution), 100 ms per execution two days ago
        stat("q1", now.minusMinutes(3), 10, 9_000_000L, 10_000_000L);
        // q2 uses 100,000 µs of CPU in the same minute as q1's 9,000,000 µs. That puts q1 at
        // 9,000,000 / 9,100,000 ≈ 98.9% of the CPU, above the 90 that the root-cause test
        // requires.
        stat("q2", now.minusMinutes(3), 10, 100_000L, 200_000L);
        // The baseline row two days back gives 1,000,000 µs / 10 = 100,000 µs per execution. The
        // current 900,000 µs is nine times that, which passes the stubbed rule (900 > 2 × 100).
        stat("q1", now.minusDays(2).minusMinutes(3), 10, 1_000_000L, 2_000_000L);
        text("q1", "select * from orders where user_id = 1");
        text("q2", "select * from orders where id = 1");
    }

    // Writes one per-minute row for cluster 100, tenant 1001, server 21 and database 5. The end is
    // begin plus 60,000,000 µs, and the CPU and elapsed times are in microseconds.
    private void stat(String sqlId, OffsetDateTime begin, long exec, long cpuUs, long elapsedUs) {
        long b = TimeUtils.toUs(begin);
        monitor.update("INSERT INTO ob_hist_sql_audit_stat_0 (ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, "
                + "ob_db_id, sql_id, begin_interval_time, end_interval_time, executions, cpu_time, elapsed_time) "
                + "VALUES (100, 'c1', 1001, 21, 5, ?, ?, ?, ?, ?, ?)", sqlId, b, b + 60_000_000L, exec, cpuUs, elapsedUs);
    }

    // Stores the text in db1 under the same cluster, tenant and database ids as the stat rows, so
    // the text can be matched by sql id.
    private void text(String sqlId, String sql) {
        monitor.update("INSERT INTO ob_hist_sqltext (ob_cluster_id, cluster_name, ob_tenant_id, ob_db_id, sql_id, "
                + "db_name, sql_text) VALUES (100, 'c1', 1001, 5, ?, 'db1', ?)", sqlId, sql);
    }

    @Test
    void indexAdviceForTenantAndCluster() {
        // The same expectations hold for tenant 11 and for null. t1 is the only tenant with rows,
        // so the cluster-wide query also yields q1 alone.
        for (Long tenantId : new Long[] {11L, null}) {
            // The one-hour window holds the rows at now−3 min and leaves out the baseline row from
            // two days back.
            List<SqlTuningAdvice> advices = tuningService.getSqlTuningAdvices(1L, tenantId, now.minusHours(1), now, null);
            assertEquals(1, advices.size(), "tenant " + tenantId);
            SqlTuningAdvice advice = advices.get(0);
            assertEquals("q1", advice.getSqlId());
            assertEquals("t1", advice.getTenantName());
            assertEquals("orders", advice.getIndexCreationAdvices().get(0).getTableName());
            assertEquals(List.of("user_id"), advice.getIndexCreationAdvices().get(0).getColumnNames());
        }
    }

    @Test
    void rootCauseFindsTheSqlThatGotSlowerThanTheBaseline() {
        // Both windows last five minutes, and each holds exactly one q1 row. The current row
        // begins at now−3 min; the baseline row begins at now−2 days−3 min.
        Interval interval = Interval.of(now.minusMinutes(5).toInstant(), now.toInstant());
        Interval baseline = Interval.of(now.minusDays(2).minusMinutes(5).toInstant(), now.minusDays(2).toInstant());
        RootCause rootCause = rootCauseService.analyze(1L, 21L, AnomalyEvent.OBSERVER_CPU_EXCEED_LIMIT, interval,
                baseline);
        assertEquals(1, rootCause.getAnomalySql().size());
        AnomalySql sql = rootCause.getAnomalySql().get(0);
        assertEquals("q1", sql.getSqlStat().getSqlId());
        assertTrue(sql.getSqlStat().getCpuPercentage() > 90);
        assertNotNull(sql.getPerformanceDegradation(), "q1 runs 9x slower than in the baseline");
        // 9,000,000 µs over 10 executions is 900,000 µs, which the assertion expects as 900. The
        // baseline's 100,000 µs likewise appears as 100.
        assertEquals(900D, sql.getPerformanceDegradation().getCurAvgCpuTime());
        assertEquals(100D, sql.getPerformanceDegradation().getHistAvgCpuTime());
    }

    @Test
    void scheduledCuringRaisesAlarmForHotServer() {
        for (int m = 2; m <= 5; m++) {
            monitor.update("INSERT INTO ocp_metric_data (metric_name, labels, timestamp, value) VALUES (?, ?, ?, ?)",
                    "cpu_percent", "{\"app\":\"OB\",\"obregion\":\"c1\",\"ob_cluster_id\":\"100\",\"svr_ip\":\"127.0.0.5\"}",
                    now.minusMinutes(m).toEpochSecond(), 95D);
        }
        // Calls the scheduled method directly instead of waiting for its trigger.
        curingSchedule.inspect();
        ArgumentCaptor<OcpAlarm> alarm = ArgumentCaptor.forClass(OcpAlarm.class);
        // Captures every alarm created. The test passes if any one of them names q1, and the
        // failure message prints them all.
        verify(alarmService, atLeastOnce()).create(alarm.capture());
        assertTrue(alarm.getAllValues().stream().anyMatch(a -> a.toString().contains("q1")), alarm.getAllValues()
                .toString());
    }
}
