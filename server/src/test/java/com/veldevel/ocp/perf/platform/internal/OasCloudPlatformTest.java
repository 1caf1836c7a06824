/*
 * Boots the whole application with ocp.env=oas and checks that metadata, credentials, SQL audit
 * rows, root-cause analysis, tuning advice, plan explain and session counts come out of the JSON
 * bodies and the cluster rows that the test sets up. The DataPlatformStandIn is filled per path in
 * the static initializer, so it is listening before the Spring context starts, and
 * @DynamicPropertySource can hand its port to ocp.oas.data-platform.site-url. The cluster side is
 * reached through clusterSys, opened in @BeforeAll, and process-list rows of tenants named oas_t*
 * are cleared before and after the class. The server and its request log are shared by all tests,
 * so the accessor test compares only the newest three requests.
 */
package com.veldevel.ocp.perf.platform.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.core.OcpApplication;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.perf.data.access.sql.SqlAuditRawStatAccess;
import com.veldevel.ocp.perf.data.access.sql.SqlAuditStatDebugAccess;
import com.veldevel.ocp.perf.oas.OasSessionStatService;
import com.veldevel.ocp.perf.oas.OasSqlTuningService;
import com.veldevel.ocp.perf.oas.internal.OasAnomalyEventRootCauseAnalysisService;
import com.veldevel.ocp.perf.oas.internal.enums.AnomalyEvent;
import com.veldevel.ocp.perf.oas.internal.model.RootCause;
import com.veldevel.ocp.perf.oas.model.OasTenantSessionStat;
import com.veldevel.ocp.perf.oas.model.SqlTuningAdvice;
import com.veldevel.ocp.perf.sql.PlanExplainService;
import com.veldevel.ocp.perf.sql.diag.enums.SqlDiagnoseType;
import com.veldevel.ocp.perf.sql.entity.PlanPhysicalExplainEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatList;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextMissing;
import com.veldevel.ocp.perf.sql.monitordb.param.SqlAuditStatTestParam;
import com.veldevel.ocp.perf.sql.param.QueryObPlanExplainParam;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.stubs.dataplatform.DataPlatformStandIn;

import java.net.URI;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The program with ocp.env=oas: the cloud cluster/tenant metadata, the credentials and the data-platform accessors
 * answer from the data platform (its stand-in), through the HTTP client and its {Success, Data, Message}
 * envelope; the cluster itself (sessions, indexes) is the cluster stand-in, reached as the monitor user.
 */
@SpringBootTest(classes = OcpApplication.class, properties = {"ocp.env=oas",
        "ocp.oas.monitor.password=ocp_monitor"})
class OasCloudPlatformTest {

    /** A slow SQL of oas_t1 on server 21: 10 executions taking 9 s of CPU in the minute from SLOW_SQL_US. */
    static final long SLOW_SQL_US = 1_700_000_000_000_000L;
    /** The same SQL two days earlier, at 10 ms of CPU an execution. */
    static final long BASELINE_US = SLOW_SQL_US - 2 * 86_400_000_000L;

    // Static and final, so it exists from class loading on; the site URL property and the HTTP
    // caller test both read its port from here.
    static final DataPlatformStandIn STAND_IN;

    static {
        try {
            // The port is never hard-coded: every URL below takes it from port().
            STAND_IN = new DataPlatformStandIn("127.0.0.1", 0, "", "");
            STAND_IN.put("/meta", "{\"ObClusterId\":100,\"ClusterName\":\"c1\",\"ObVersion\":\"4.2.1\",\"VpcName\":\"v\","
                    + "\"ObTenantList\":[{\"ObTenantId\":1001,\"TenantName\":\"oas_t1\",\"TenantMode\":\"MYSQL\"},"
                    + "{\"ObTenantId\":1002,\"TenantName\":\"oas_t2\",\"TenantMode\":\"MYSQL\"}],"
                    + "\"ObZoneList\":[{\"ZoneName\":\"z1\",\"ZoneStatus\":\"ACTIVE\",\"MergeStatus\":\"IDLE\","
                    + "\"ObServerList\":[{\"ObServerId\":21,\"SvrIp\":\"127.0.0.1\",\"SvrPort\":2882,\"SqlPort\":3306,"
                    + "\"ServerStatus\":\"ACTIVE\"}]}]}");
            // Four audit rows of tenant 1001: q1 at 1000..2000 µs with 3 executions, q2 at
            // 5000..6000 µs, and q3 twice on server 21 and database 5. The slow q3 minute spends
            // 9,000,000 µs of CPU over 10 executions, 900 ms each; the baseline minute spends
            // 100,000 µs, 10 ms each, and this ninety-fold rise is the degradation the baseline
            // analysis is expected to report.
            STAND_IN.put("/sqlaudit", "[{\"ObClusterId\":100,\"ClusterName\":\"c1\",\"ObTenantId\":1001,\"SqlId\":\"q1\","
                    + "\"StartTimeUs\":1000,\"EndTimeUs\":2000,\"Executions\":3},{\"ObClusterId\":100,\"ClusterName\":\"c1\","
                    + "\"ObTenantId\":1001,\"SqlId\":\"q2\",\"StartTimeUs\":5000,\"EndTimeUs\":6000,\"Executions\":1},"
                    + "{\"ObClusterId\":100,\"ClusterName\":\"c1\",\"ObTenantId\":1001,\"ObServerId\":21,\"ObDbId\":5,"
                    + "\"SqlId\":\"q3\",\"StartTimeUs\":" + SLOW_SQL_US + ",\"EndTimeUs\":"
                    + (SLOW_SQL_US + 60_000_000L) + ",\"Executions\":10,\"CpuTimeUs\":9000000,"
                    + "\"ElapsedTimeUs\":10000000},{\"ObClusterId\":100,\"ClusterName\":\"c1\",\"ObTenantId\":1001,"
                    + "\"ObServerId\":21,\"ObDbId\":5,\"SqlId\":\"q3\",\"StartTimeUs\":" + BASELINE_US + ",\"EndTimeUs\":"
                    + (BASELINE_US + 60_000_000L) + ",\"Executions\":10,\"CpuTimeUs\":100000,"
                    + "\"ElapsedTimeUs\":200000}]");
            // The text of q3 in database db1; its keys are lower camel case, unlike the other
            // bodies. The root-cause test expects this exact string as the short SQL text, and the
            // tuning assertions expect an index on orders over user_id, the table and column of
            // this statement.
            STAND_IN.put("/text", "{\"obClusterId\":100,\"clusterName\":\"c1\",\"obTenantId\":1001,\"obDbId\":5,"
                    + "\"sqlId\":\"q3\",\"dbName\":\"db1\",\"sqlText\":\"select * from orders where user_id = 1\"}");
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so any failure while filling
            // the server is rethrown unchecked; the class then fails to load and no test runs.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void dataPlatform(DynamicPropertyRegistry registry) {
        // Called before the context is created; the supplier appends the port the server actually
        // took.
        registry.add("ocp.oas.data-platform.site-url", () -> "http://127.0.0.1:" + STAND_IN.port());
    }

    /** The cluster stand-in as its administrator, who connects first and so sets up its system views. */
    static JdbcTemplate clusterSys;

    @BeforeAll
    static void clusterStandIn() {
        clusterSys = new ObOperator(ConnectProperties.builder().address("127.0.0.1").port(3306).clusterName("c1")
                .tenantName("sys").username("ocp").password("ocp").build()).getJdbcTemplate();
        // Removes process-list rows left from an earlier run, so the session test can expect
        // exactly two sessions for oas_t1; the LIKE pattern covers oas_t1 and oas_t2.
        clusterSys.update("DELETE FROM oceanbase.GV$OB_PROCESSLIST WHERE TENANT LIKE 'oas_t%'");
    }

    @AfterAll
    static void stop() {
        // Closes the HTTP server, then deletes the two sessions the session test inserted, so the
        // cluster keeps no rows of these tenants.
        STAND_IN.close();
        clusterSys.update("DELETE FROM oceanbase.GV$OB_PROCESSLIST WHERE TENANT LIKE 'oas_t%'");
    }

    // Beans resolved from the ocp.env=oas context; each test drives one of them and checks what it
    // makes of the bodies registered above.
    @Autowired
    ClusterDaoManager clusterDaoManager;
    @Autowired
    TenantDaoManager tenantDaoManager;
    @Autowired
    CredentialService credentialService;
    @Autowired
    SqlAuditRawStatAccess rawStatAccess;
    @Autowired
    SqlAuditStatDebugAccess debugAccess;
    @Autowired
    OasSessionStatService sessionStatService;
    @Autowired
    OasAnomalyEventRootCauseAnalysisService rootCauseService;
    @Autowired
    OasSqlTuningService tuningService;
    @Autowired
    PlanExplainService planExplainService;

    @Test
    void cloudClusterAndTenantMetadata() {
        // The /meta body holds one cluster, so allCluster must return a list of one.
        List<ObClusterEntity> clusters = clusterDaoManager.allCluster();
        assertEquals(1, clusters.size());
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(100L);
        assertEquals("c1", cluster.getName());
        assertEquals("127.0.0.1", cluster.getServers().get(0).getIp());
        assertEquals("oas_t1", tenantDaoManager.listTenant(100L).get(0).getName());
        // Id 999 is absent from the metadata; the null-safe lookup is expected to throw rather
        // than return null.
        assertThrows(RuntimeException.class, () -> clusterDaoManager.nullSafeGetCluster(999L));
    }

    @Test
    void cloudCredentials() {
        // The expected value is the ocp.oas.monitor.password set on @SpringBootTest; the same
        // single password is expected as the whole list of JDBC passwords.
        assertEquals("ocp_monitor", credentialService.acquireObPassword("c1", "sys", "ocp_monitor"));
        assertEquals(List.of("ocp_monitor"), credentialService.findAllObJdbcPasswords("c1", "sys", "ocp_monitor"));
    }

    @Test
    void httpCallerReadsTheEnvelope() {
        // Built directly rather than taken from the context, with the two timeout values 1000 and
        // 1000.
        DataPlatformHttpCaller caller = new DataPlatformHttpCaller("", "", 1000, 1000);
        // Path /meta with no Action query parameter: the caller is expected to reject it with
        // BadRequestException before any data comes back.
        URI noAction = URI.create("http://127.0.0.1:" + STAND_IN.port() + "/meta");
        assertThrows(BadRequestException.class, () -> caller.getForList(noAction, Object.class));
        // Port 1 with an Action present: nothing in this test serves that port, and the failed
        // call is expected as some RuntimeException.
        URI closed = URI.create("http://127.0.0.1:1/meta?Action=QueryAllClusterMeta");
        assertThrows(RuntimeException.class, () -> caller.getForList(closed, Object.class));
    }

    @Test
    void dataPlatformAccessorsSendTheirActions() {
        // Window 0..3000 µs of tenant 1001: q1 (1000..2000) lies inside, while q2 (5000..6000) and
        // both q3 rows lie after it, so only q1 is expected.
        List<SqlAuditRawStatEntity> rows = rawStatAccess.queryList(QuerySqlAuditRawStatList.builder().obClusterId(100L)
                .clusterName("c1").obTenantId(1001L).startTimeUs(0L).endTimeUs(3000L).build());
        assertEquals(List.of("q1"), rows.stream().map(SqlAuditRawStatEntity::getSqlId).toList());
        // exec carries the Executions value 3 of the q1 row.
        assertEquals(3L, rows.get(0).exec);

        // Empty parameter objects are enough here: only the action each call sends is checked, not
        // its answer.
        debugAccess.queryAllFromSqlText(new QuerySqlTextMissing());
        debugAccess.queryTenantTopForReport(new SqlAuditStatTestParam());
        debugAccess.queryClusterTopForReport(new SqlAuditStatTestParam());
        // requests() holds every call made during the whole class, other tests' calls included, so
        // only the last three actions are compared, in call order.
        List<String> actions = STAND_IN.requests().stream().map(DataPlatformStandIn.Request::action).toList();
        assertEquals(List.of("queryAllFromSqlText", "queryTenantTopForReport", "queryClusterTopForReport"),
                actions.subList(actions.size() - 3, actions.size()));
    }

    @Test
    void rootCauseAndIndexAdviceOfASlowSqlFromTheDataPlatform() {
        // SLOW_SQL_US / 1,000,000 gives 1,700,000,000 s, the start of q3's slow minute; the 300 s
        // window holds that whole minute.
        Instant at = Instant.ofEpochSecond(SLOW_SQL_US / 1_000_000L);
        Interval interval = Interval.of(at, at.plusSeconds(300));
        // Cluster 100, server 21, a CPU-over-limit event, and null as the baseline interval.
        RootCause rootCause = rootCauseService.analyze(100L, 21L, AnomalyEvent.OBSERVER_CPU_EXCEED_LIMIT, interval,
                null);
        // The first anomaly SQL must be q3, with its text from /text and its tenant name oas_t1
        // from /meta.
        SqlAuditStatSummary sql = rootCause.getAnomalySql().get(0).getSqlStat();
        assertEquals(List.of("q3", "select * from orders where user_id = 1", "oas_t1"),
                List.of(sql.getSqlId(), sql.getSqlTextShort(), sql.getTenantName()));
        assertEquals(List.of("SQL statements that use a large share of the CPU of the server caused the anomaly."),
                rootCause.getRootCause());
        // degraded against the baseline, with no history in the day before
        Instant baselineAt = Instant.ofEpochSecond(BASELINE_US / 1_000_000L);
        // Same anomaly window, now with a 300 s baseline window from BASELINE_US, where q3 ran at
        // 10 ms of CPU per execution against 900 ms now.
        RootCause againstBaseline = rootCauseService.analyze(100L, 21L, AnomalyEvent.OBSERVER_CPU_EXCEED_LIMIT,
                interval, Interval.of(baselineAt, baselineAt.plusSeconds(300)));
        // Both diagnoses are expected, in this order: the high CPU share and the degradation
        // against the baseline.
        assertEquals(List.of(SqlDiagnoseType.CPU_TIME_PROPORTION_HIGH, SqlDiagnoseType.PERFORMANCE_DEGRADATION),
                againstBaseline.getAnomalySql().get(0).getDiagnoseTypes());

        // The tuning service takes offset times, so the window start is converted in UTC and the
        // end is 5 minutes later, matching the 300 s interval.
        OffsetDateTime start = OffsetDateTime.ofInstant(interval.start, ZoneOffset.UTC);
        // Tenant 1001 and a null tenant id must both yield exactly one advice for q3; the
        // assertion message names the case that failed.
        for (Long tenantId : new Long[] {1001L, null}) {
            List<SqlTuningAdvice> advices = tuningService.getSqlTuningAdvices(100L, tenantId, start,
                    start.plusMinutes(5), null);
            assertEquals(List.of("q3"), advices.stream().map(SqlTuningAdvice::getSqlId).toList(), "tenant " + tenantId);
            // The first index-creation advice is expected over the single column user_id.
            assertEquals(List.of("user_id"), advices.get(0).getIndexCreationAdvices().get(0).getColumnNames());
            assertEquals(List.of("Index creation", "Create a local index on table orders over the columns [user_id]."),
                    List.of(advices.get(0).getTitle(), advices.get(0).getSuggest()));
        }
    }

    @Test
    void planExplainFromTheDataPlatformWithoutThePlanStatisticsOfItsPath() throws Exception {
        // Key fields shared by the plan row and both explain rows: cluster 100, tenant 1001,
        // server 21, plan 7, first load at 1000 µs.
        String plan = "\"ObClusterId\":100,\"ClusterName\":\"c1\",\"ObTenantId\":1001,\"ObServerId\":21,"
                + "\"PlanId\":7,\"FirstLoadTimeUs\":1000";
        STAND_IN.put("/plan", "{" + plan + ",\"Executions\":10}");
        // Explain rows stored under /plan plus DataPlatformStandIn.EXPLAIN: a hash join with Id 0,
        // and a table scan of orders with Id 1 whose ParentId is 0.
        STAND_IN.put("/plan" + DataPlatformStandIn.EXPLAIN, "[{" + plan + ",\"Id\":0,\"Operator\":\"PHY_HASH_JOIN\"},{"
                + plan + ",\"Id\":1,\"ParentId\":0,\"Operator\":\"PHY_TABLE_SCAN\",\"ObjectName\":\"orders\"}]");

        // The uid parts line up with ObServerId, PlanId and FirstLoadTimeUs of the rows above:
        // 21-7-1000 matches plan 7 and should give both operators in order, while 21-8-1000 names
        // plan 8, which has no rows, and should give an empty list.
        for (String uid : new String[] {"21-7-1000", "21-8-1000"}) {
            List<? extends PlanPhysicalExplainEntity> explain = planExplainService.getObExplainEntity(
                    QueryObPlanExplainParam.builder().obClusterId(100L).clusterName("c1").obTenantId(1001L).uid(uid)
                            .build());
            assertEquals(uid.equals("21-7-1000") ? List.of("PHY_HASH_JOIN", "PHY_TABLE_SCAN") : List.of(),
                    explain.stream().map(PlanPhysicalExplainEntity::getOperator).toList(), uid);
        }
    }

    @Test
    void sessionCountsOfACloudClusterAsTheMonitorUser() {
        // Two sessions of oas_t1, ids 990201 and 990202, one in Sleep and one in Query.
        clusterSys.update("INSERT INTO oceanbase.GV$OB_PROCESSLIST (SVR_IP, SVR_PORT, ID, TENANT, COMMAND) VALUES "
                + "('127.0.0.9', 2882, 990201, 'oas_t1', 'Sleep'), ('127.0.0.9', 2882, 990202, 'oas_t1', 'Query')");

        // Keyed by tenant name; toMap throws on a repeated key, so each tenant must be reported
        // once.
        Map<String, List<Long>> sessions = sessionStatService.getTenantSessionStat(100L).stream()
                .collect(Collectors.toMap(OasTenantSessionStat::getTenantName,
                        s -> List.of(s.getSessionCount(), s.getActiveSessionCount(), s.getDeadLockCount())));
        // oas_t1 has 2 sessions and 1 active, since only the Query session is expected to count,
        // and no deadlocks; oas_t2 has no rows yet is expected with zeros, so every tenant of
        // /meta is listed.
        assertEquals(Map.of("oas_t1", List.of(2L, 1L, 0L), "oas_t2", List.of(0L, 0L, 0L)), sessions);
    }
}
