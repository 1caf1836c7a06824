/*
 * Spring Boot integration tests of cluster listing for the report center, tenant lookup, tenant
 * compaction and session statistics, all over the application's metadb tables. setUp inserts three
 * clusters whose names share a prefix, plus one server and one tenant on the first cluster and a
 * matching row in oceanbase.DBA_OB_TENANTS, keeping the generated ids in fields the tests read.
 * cleanUp deletes by that prefix and by the fixed tenant id, and it runs both before and after
 * each test. CredentialService is replaced by a mock, so any credential lookup returns a JDBC
 * secret with user ocp and password ocp.
 */
package com.veldevel.ocp.obops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.core.OcpApplication;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.cluster.param.ListClusterParam;
import com.veldevel.ocp.obops.tenant.TenantCompactionService;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.accessor.compaction.model.ObTenantCompaction;
import com.veldevel.ocp.obsdk.accessor.compaction.model.ObTenantCompactionStatus;
import com.veldevel.ocp.perf.oas.OasSessionStatService;
import com.veldevel.ocp.perf.oas.OasStatService;
import com.veldevel.ocp.perf.oas.model.OasClusterStat;
import com.veldevel.ocp.perf.oas.model.OasTenantSessionStat;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Cluster and tenant services over the metadb rows, with the cluster side on the stand-in (its sys tenant is
 * this machine's MariaDB, reached as the cluster's credential says), and the session figures the SQL overview
 * takes from there.
 */
@SpringBootTest(classes = OcpApplication.class)
class ObopsServicesTest {

    /**
     * Every cluster and tenant name starts with this prefix, which lets cleanUp remove, through
     * LIKE, only the rows these tests create.
     */
    private static final String PREFIX = "obops_test_";

    /**
     * Cluster-side tenant id shared by the metadb tenant row, the DBA_OB_TENANTS row and the
     * compaction lookup; the idle tenant in the session test uses this value plus one.
     */
    private static final long OB_TENANT_ID = 990_101L;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private TenantCompactionService tenantCompactionService;

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    @Autowired
    private OasSessionStatService sessionStatService;

    @Autowired
    private OasStatService statService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Replaces the CredentialService bean in the test context, so credential_id 1 in the inserted
     * clusters never has to resolve to a stored credential.
     */
    @MockitoBean
    private CredentialService credentialService;

    /**
     * Metadb ids of the three clusters in insertion order; cleanUp clears the list so that each
     * test starts with exactly three.
     */
    private final List<Long> clusterIds = new ArrayList<>();

    private Long tenantId;

    @BeforeEach
    void setUp() {
        // Leftovers from an aborted run would make the name lookups below see more than one row,
        // and queryForObject fails in that case.
        cleanUp();
        // The argument is ignored, so every cluster gets the same ocp/ocp secret.
        when(credentialService.getCredential(any())).thenReturn(Credential.builder()
                .obJdbcSecret(ObJdbcSecret.builder().username("ocp").password("ocp").build()).build());
        for (int i = 0; i < 3; i++) {
            jdbcTemplate.update("INSERT INTO ob_cluster (name, ob_cluster_id, type, status, ob_version, credential_id) "
                    + "VALUES (?, ?, 'PRIMARY', 'RUNNING', '4.2.1.0', 1)", PREFIX + i, 990_100L + i);
            clusterIds.add(jdbcTemplate.queryForObject("SELECT id FROM ob_cluster WHERE name = ?", Long.class,
                    PREFIX + i));
        }
        Long clusterId = clusterIds.get(0);
        // Exactly one server and one tenant, both on the first cluster, which the report-center
        // test expects as a count of 1.
        jdbcTemplate.update("INSERT INTO ob_server (cluster_id, ip, port, sql_port, with_rootserver) "
                + "VALUES (?, '127.0.0.1', 2882, 3306, 1)", clusterId);
        jdbcTemplate.update("INSERT INTO ob_tenant (cluster_id, ob_tenant_id, name, mode, status) "
                + "VALUES (?, ?, ?, 'MYSQL', 'NORMAL')", clusterId, OB_TENANT_ID, PREFIX + "t1");
        tenantId = jdbcTemplate.queryForObject("SELECT id FROM ob_tenant WHERE name = ?", Long.class, PREFIX + "t1");
        // Registers the tenant id in the cluster's own tenant view, so lookups by OB_TENANT_ID on
        // the cluster side find it.
        jdbcTemplate.update("INSERT INTO oceanbase.DBA_OB_TENANTS (TENANT_ID, TENANT_NAME) VALUES (?, ?)",
                OB_TENANT_ID, PREFIX + "t1");
    }

    @AfterEach
    void cleanUp() {
        jdbcTemplate.update("DELETE FROM ob_tenant WHERE name LIKE ?", PREFIX + "%");
        // Servers are matched through a join because they carry only a cluster id; this delete has
        // to run before the clusters are removed, or the join finds nothing.
        jdbcTemplate.update("DELETE s FROM ob_server s JOIN ob_cluster c ON c.id = s.cluster_id WHERE c.name LIKE ?",
                PREFIX + "%");
        jdbcTemplate.update("DELETE FROM ob_cluster WHERE name LIKE ?", PREFIX + "%");
        jdbcTemplate.update("DELETE FROM oceanbase.DBA_OB_TENANTS WHERE TENANT_ID = ?", OB_TENANT_ID);
        // Compaction and processlist rows may be written by the tests, so they are cleared by
        // tenant id or name prefix too.
        jdbcTemplate.update("DELETE FROM oceanbase.CDB_OB_MAJOR_COMPACTION WHERE TENANT_ID = ?", OB_TENANT_ID);
        jdbcTemplate.update("DELETE FROM oceanbase.GV$OB_PROCESSLIST WHERE TENANT LIKE ?", PREFIX + "%");
        clusterIds.clear();
    }

    @Test
    void reportCenterClusterViewIsPagedAndEmptyPastTheEnd() {
        // Restricting the listing to these ids keeps other clusters in the metadb out of the
        // totals and the pages.
        ListClusterParam param = ListClusterParam.builder().clusterIdList(clusterIds).build();

        // Three clusters in pages of two: page 0 holds the first two ids, page 1 the third, and
        // page 2 lies past the end and is empty while the total stays 3.
        Page<ClusterInfo> first = clusterService.listClustersViewForReportCenter(param, PageRequest.of(0, 2));
        Page<ClusterInfo> second = clusterService.listClustersViewForReportCenter(param, PageRequest.of(1, 2));
        Page<ClusterInfo> third = clusterService.listClustersViewForReportCenter(param, PageRequest.of(2, 2));

        assertEquals(3, first.getTotalElements());
        assertEquals(List.of(clusterIds.get(0), clusterIds.get(1)),
                first.getContent().stream().map(ClusterInfo::getId).toList());
        assertEquals(List.of(clusterIds.get(2)), second.getContent().stream().map(ClusterInfo::getId).toList());
        assertTrue(third.getContent().isEmpty());
        assertEquals(1, first.getContent().get(0).getServerCount());
        assertEquals(1, first.getContent().get(0).getTenantCount());
    }

    @Test
    void tenantLookupCarriesItsClusterAndUnknownIdIsNotFound() {
        Tenant tenant = tenantService.getTenant(tenantId);

        assertEquals(PREFIX + "t1", tenant.getName());
        // The cluster name and ob_cluster_id (990_100) come from the first cluster, the one the
        // tenant row points at.
        assertEquals(PREFIX + "0", tenant.getClusterName());
        assertEquals(990_100L, tenant.getObClusterId());
        // No generated id is negative, so -1 always misses and the lookup fails with the not-found
        // error code.
        OcpException e = assertThrows(OcpException.class, () -> tenantService.getTenant(-1L));
        assertEquals(ErrorCodes.OB_TENANT_ID_NOT_FOUND, e.getErrorCode());
    }

    @Test
    void tenantCompactionIsTriggeredOnTheCluster() {
        tenantCompactionService.triggerTenantCompaction(tenantId);

        // Reads the compaction state back from the cluster: status IDLE together with frozen SCN
        // equal to broadcast SCN means the freeze has finished.
        ObTenantCompaction compaction = userObOperatorFactory.createCompactionOperator(clusterIds.get(0))
                .getObTenantCompaction(OB_TENANT_ID).orElseThrow();
        assertEquals(ObTenantCompactionStatus.IDLE, compaction.getStatus());
        assertEquals(compaction.getFrozenScn(), compaction.getBroadcastScn());
    }

    @Test
    void sessionCountsAnswerEveryTenantWithZeroForAnIdleOne() {
        Long clusterId = clusterIds.get(0);
        // Adds a second tenant with no processlist rows; its expected zeros show that tenants
        // without sessions are still reported.
        jdbcTemplate.update("INSERT INTO ob_tenant (cluster_id, ob_tenant_id, name, mode, status) "
                + "VALUES (?, ?, ?, 'MYSQL', 'NORMAL')", clusterId, OB_TENANT_ID + 1, PREFIX + "idle");
        // Tenant t1 gets one Sleep and one Query session; the expected 2 total and 1 active show
        // that only the Query session counts as active.
        jdbcTemplate.update("INSERT INTO oceanbase.GV$OB_PROCESSLIST (SVR_IP, SVR_PORT, ID, TENANT, COMMAND) VALUES "
                + "('127.0.0.9', 2882, 990101, ?, 'Sleep'), ('127.0.0.9', 2882, 990102, ?, 'Query')",
                PREFIX + "t1", PREFIX + "t1");

        // toMap throws on a repeated tenant name, so this assertion also requires one entry per
        // tenant.
        Map<String, List<Long>> sessions = sessionStatService.getTenantSessionStat(clusterId).stream()
                .collect(Collectors.toMap(OasTenantSessionStat::getTenantName,
                        s -> List.of(s.getSessionCount(), s.getActiveSessionCount(), s.getDeadLockCount())));
        assertEquals(Map.of(PREFIX + "t1", List.of(2L, 1L, 0L), PREFIX + "idle", List.of(0L, 0L, 0L)), sessions);

        // The cluster-wide figures match t1's alone, because the idle tenant adds zero.
        OasClusterStat overview = statService.getAllClusterStat(OffsetDateTime.now()).stream()
                .filter(c -> clusterId.equals(c.getClusterId())).findFirst().orElseThrow();
        assertEquals(List.of(2L, 1L, 0L),
                List.of(overview.getSessionCount(), overview.getActiveSessionCount(), overview.getDeadLockCount()));
    }
}
