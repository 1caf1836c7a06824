/*
 * Drives one binlog cluster through its whole life against running services. The five test methods
 * share one instance and run in @Order sequence, so each step inherits what the previous one left,
 * such as clusterId, the tenant's instances and the server count. setUp seeds metadb rows for
 * three hosts, an OB cluster with three tenants and their credentials, a linked proxy cluster, the
 * tenant's log window and a binlog package. Each step submits tasks and waits on their task rows,
 * then checks metadb rows, service views, and the process and config state kept by AgentStandIn
 * and BinlogServiceStandIn.
 */
package com.veldevel.ocp.binlog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.binlog.internal.BinlogClusterParameterService;
import com.veldevel.ocp.binlog.internal.BinlogClusterSyncService;
import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.binlog.internal.BinlogInstanceParameterService;
import com.veldevel.ocp.binlog.internal.BinlogResourceStatService;
import com.veldevel.ocp.binlog.model.ActiveBinlogPreCheckResult;
import com.veldevel.ocp.binlog.model.BinlogCluster;
import com.veldevel.ocp.binlog.model.BinlogClusterParameter;
import com.veldevel.ocp.binlog.model.BinlogInstanceParameter;
import com.veldevel.ocp.binlog.model.TenantBinlogService;
import com.veldevel.ocp.binlog.request.ActivateTenantBinlogServiceRequest;
import com.veldevel.ocp.binlog.request.ActiveBinlogPreCheckRequest;
import com.veldevel.ocp.binlog.request.AddBinlogInstanceRequest;
import com.veldevel.ocp.binlog.request.AddBinlogServerRequest;
import com.veldevel.ocp.binlog.request.BinlogInstanceThrottleRequest;
import com.veldevel.ocp.binlog.request.CheckBinlogCompatibilityRequest;
import com.veldevel.ocp.binlog.request.CreateBinlogClusterRequest;
import com.veldevel.ocp.binlog.request.ModifyTenantBinlogServiceRequest;
import com.veldevel.ocp.binlog.request.QueryBinlogClusterParam;
import com.veldevel.ocp.binlog.request.UpgradeBinlogClusterRequest;
import com.veldevel.ocp.core.OcpApplication;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.constant.binlog.BinlogInstanceRole;
import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.info.OcpBuildInfo;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.SubtaskInstance;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceOverview;
import com.veldevel.ocp.core.model.binlog.BinlogInstance;
import com.veldevel.ocp.core.model.binlog.BinlogInstanceNode;
import com.veldevel.ocp.core.model.binlog.BinlogInstanceThrottle;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.info.OcpEdition;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.stubs.agent.AgentStandIn;
import com.veldevel.stubs.binlog.BinlogServiceStandIn;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;

/**
 * One binlog cluster on the agent stand-ins of 127.0.0.61-63, with its metadb in a tenant of a stand-in cluster
 * (this machine's MariaDB, reached as its ocp user; also behind the proxy stand-in, reached as the proxy's
 * root@proxysys) and the binlog service stand-in answering on port 2983 of each server, taken through its life:
 * create, views and stats, parameters, a tenant's binlog service and its instances, server and cluster
 * operations, health sync, upgrade and delete.
 */
@SpringBootTest(classes = OcpApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BinlogClusterFlowTest {

    private static final String[] IPS = {"127.0.0.61", "127.0.0.62", "127.0.0.63"};
    /**
     * Every name this test creates starts with this prefix, which cleanUp uses to delete leftovers
     * of earlier runs.
     */
    private static final String PREFIX = "blt_";
    private static final String OB_CLUSTER = PREFIX + "ob";
    private static final String META_DB = PREFIX + "binlog_meta";
    private static final String META_USER = "blmeta";
    /**
     * The install path given at creation; instance data paths and the restarted process path are
     * asserted under it.
     */
    private static final String INSTALL_PATH = "/home/admin/oblogproxy";

    @Autowired
    private BinlogClusterOperationService clusterOperationService;
    @Autowired
    private BinlogClusterService clusterService;
    @Autowired
    private BinlogServerOperationService serverOperationService;
    @Autowired
    private TenantBinlogManager tenantBinlogManager;
    @Autowired
    private BinlogInstanceService instanceService;
    @Autowired
    private BinlogClusterMetadbHelper metadbHelper;
    @Autowired
    private BinlogObCompatibilityService compatibilityService;
    @Autowired
    private BinlogClusterParameterService clusterParameterService;
    @Autowired
    private BinlogInstanceParameterService instanceParameterService;
    @Autowired
    private BinlogResourceStatService resourceStatService;
    @Autowired
    private BinlogClusterSyncService syncService;
    @Autowired
    private BinlogDaoManager daoManager;
    @Autowired
    private CredentialService credentialService;
    @Autowired
    private SoftwarePackageService softwarePackageService;
    @Autowired
    private OcpBuildInfo ocpBuildInfo;
    @Autowired
    private TaskInstanceOverviewRepository taskRepository;
    @Autowired
    private SubtaskInstanceRepository subtaskRepository;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Built in setUp or the first test and read by later tests; this holds only because the class
     * runs PER_CLASS in the declared order.
     */
    private final List<AgentStandIn> agents = new ArrayList<>();
    private final List<Long> hostIds = new ArrayList<>();
    /**
     * The package file installed at creation, and its package name, which depends on the edition
     * and is reused for the upgrade.
     */
    private String rpm;
    private String packageName;
    private Long metaTenantId;
    private Long tenantId;
    /**
     * Set by the first test; every later test works on this cluster, so all of them fail if
     * creation failed.
     */
    private Long clusterId;
    private Long proxyId;

    @BeforeAll
    void setUp() throws Exception {
        for (String ip : IPS) {
            // Each agent listens on a port that was free a moment earlier, and that port is stored
            // in compute_host so the platform can reach the agent.
            agents.add(new AgentStandIn(ip, freePort()));
        }
        // Leftovers are removed first because the lookups below select single rows by name or
        // address, and queryForObject fails when more than one matches.
        cleanUp();
        for (AgentStandIn agent : agents) {
            String ip = agent.state().address();
            agent.state().commands().addAll(List.of("mysql", "diff", "jq"));
            jdbcTemplate.update("INSERT INTO compute_host (name, inner_ip_address, agent_port, architecture) "
                    + "VALUES (?, ?, ?, 'x86_64')", "bl-host-" + ip, ip, agent.port());
            // The insert does not return the id, so it is read back by address; hostIds keeps the
            // order of IPS.
            hostIds.add(jdbcTemplate.queryForObject("SELECT id FROM compute_host WHERE inner_ip_address = ?",
                    Long.class, ip));
        }
        jdbcTemplate.update("INSERT INTO ob_cluster (name, ob_cluster_id, type, status, ob_version) "
                + "VALUES (?, 991000, 'PRIMARY', 'RUNNING', '4.2.1.0')", OB_CLUSTER);
        Long obClusterId = jdbcTemplate.queryForObject("SELECT id FROM ob_cluster WHERE name = ?", Long.class,
                OB_CLUSTER);
        jdbcTemplate.update("INSERT INTO ob_server (cluster_id, ip, port, sql_port, with_rootserver) "
                + "VALUES (?, '127.0.0.1', 2882, 3306, 1)", obClusterId);
        // Each entry pairs a tenant name with an OB tenant id; only the two non-sys tenants go
        // into DBA_OB_TENANTS, and every tenant gets an ocp/ocp credential.
        String[][] tenants = {{"sys", "1"}, {PREFIX + "meta", "991001"}, {PREFIX + "t1", "991002"}};
        for (String[] t : tenants) {
            jdbcTemplate.update("INSERT INTO ob_tenant (cluster_id, ob_tenant_id, name, mode, status) "
                    + "VALUES (?, ?, ?, 'MYSQL', 'NORMAL')", obClusterId, Long.valueOf(t[1]), t[0]);
            if (!t[0].equals("sys")) {
                jdbcTemplate.update("INSERT INTO oceanbase.DBA_OB_TENANTS (TENANT_ID, TENANT_NAME) VALUES (?, ?)",
                        Long.valueOf(t[1]), t[0]);
            }
            credential(obClusterId, t[0], "ocp", "ocp");
        }
        jdbcTemplate.update("INSERT INTO obproxy_cluster (name, work_mode, address, port, status, sys_password)"
                + " VALUES (?, 'CONFIG_URL', '127.0.0.1', 3306, 'RUNNING', 'ocp')", PREFIX + "proxy");
        proxyId = jdbcTemplate.queryForObject("SELECT id FROM obproxy_cluster WHERE name = ?", Long.class,
                PREFIX + "proxy");
        jdbcTemplate.update("INSERT INTO obproxy_server (cluster_id, ip, sql_port, version, status)"
                + " VALUES (?, '127.0.0.1', 3306, '4.2.3.0', 'RUNNING')", proxyId);
        jdbcTemplate.update("INSERT INTO obproxy_ob_link (obproxy_cluster_id, cluster_id, cluster_name, ob_cluster_id)"
                + " VALUES (?, ?, ?, 991000)", proxyId, obClusterId, OB_CLUSTER);
        // The meta tenant hosts the binlog metadb, and t1 is the tenant whose binlog service is
        // activated.
        metaTenantId = tenantIdOf(PREFIX + "meta");
        tenantId = tenantIdOf(PREFIX + "t1");
        // The metadb user is created in the local database so the cluster can connect as blmeta,
        // and its credential is stored under the meta tenant.
        jdbcTemplate.execute("CREATE USER IF NOT EXISTS '" + META_USER + "'@'%' IDENTIFIED BY 'blmeta_pw'");
        credential(obClusterId, PREFIX + "meta", META_USER, "blmeta_pw");
        // the tenant's log window: one hour back to one hour ahead, dictionary from 50 minutes back
        long nowScn = System.currentTimeMillis() * 1_000_000L;
        long hourScn = 3_600_000_000_000L;
        jdbcTemplate.update("INSERT INTO oceanbase.GV$OB_LOG_STAT (TENANT_ID, LS_ID, SVR_IP, SVR_PORT, ROLE, "
                + "BEGIN_SCN, END_SCN) VALUES (991002, 1, '127.0.0.1', 2882, 'LEADER', ?, ?)", nowScn - hourScn,
                nowScn + hourScn);
        // Five sixths of an hour is 50 minutes, so the dictionary snapshot lies 50 minutes back
        // and the log begins one hour back.
        jdbcTemplate.update("INSERT INTO oceanbase.CDB_OB_DATA_DICTIONARY_IN_LOG (TENANT_ID, SNAPSHOT_SCN) "
                + "VALUES (991002, ?)", nowScn - hourScn * 5 / 6);

        // The package name follows the edition so the test runs on either build, and the rpm is
        // stored only when absent, so reruns reuse the earlier upload.
        packageName = ocpBuildInfo.getEdition() == OcpEdition.ENTERPRISE ? "obbinlog" : "obbinlog-ce";
        rpm = packageName + "-4.0.1-100.el7.x86_64.rpm";
        if (softwarePackageService.getPackageByFileName(rpm).isEmpty()) {
            softwarePackageService.storePackage(new MockMultipartFile("file", rpm, "application/octet-stream",
                    "rpm".getBytes(StandardCharsets.UTF_8)));
        }
    }

    @AfterAll
    void tearDown() {
        agents.forEach(a -> BinlogServiceStandIn.leave(a.state()));
        agents.forEach(AgentStandIn::close);
    }

    private void cleanUp() {
        // Tables are emptied from instances up to clusters; these deletes have no filter, so every
        // binlog row in the metadb is removed, not only this test's.
        for (String table : List.of("binlog_instance", "ob_tenant_binlog_service_obproxy_cluster",
                "ob_tenant_binlog_service", "binlog_server", "binlog_cluster")) {
            jdbcTemplate.update("DELETE FROM " + table);
        }
        jdbcTemplate.update("DELETE s FROM compute_host_service s JOIN compute_host h ON h.id = s.host_id "
                + "WHERE h.inner_ip_address LIKE '127.0.0.6_'");
        jdbcTemplate.update("DELETE FROM compute_host WHERE inner_ip_address LIKE '127.0.0.6_'");
        // The sys tenant has no prefix, so it is matched through this test's OB cluster, which is
        // deleted only after its tenants and servers.
        jdbcTemplate.update("DELETE FROM ob_tenant WHERE name LIKE ? OR (name = 'sys' AND cluster_id IN "
                + "(SELECT id FROM ob_cluster WHERE name = ?))", PREFIX + "%", OB_CLUSTER);
        jdbcTemplate.update("DELETE s FROM ob_server s JOIN ob_cluster c ON c.id = s.cluster_id WHERE c.name = ?",
                OB_CLUSTER);
        jdbcTemplate.update("DELETE FROM ob_cluster WHERE name = ?", OB_CLUSTER);
        jdbcTemplate.update("DELETE l FROM obproxy_ob_link l JOIN obproxy_cluster c ON c.id = l.obproxy_cluster_id "
                + "WHERE c.name = ?", PREFIX + "proxy");
        jdbcTemplate.update("DELETE s FROM obproxy_server s JOIN obproxy_cluster c ON c.id = s.cluster_id "
                + "WHERE c.name = ?", PREFIX + "proxy");
        jdbcTemplate.update("DELETE FROM obproxy_cluster WHERE name = ?", PREFIX + "proxy");
        jdbcTemplate.update("DELETE FROM obproxy_standin.proxy_config WHERE tenant_name = ?", PREFIX + "t1");
        jdbcTemplate.update("DELETE FROM oceanbase.DBA_OB_TENANTS WHERE TENANT_ID IN (991001, 991002)");
        jdbcTemplate.update("DELETE FROM oceanbase.GV$OB_LOG_STAT WHERE TENANT_ID = 991002");
        jdbcTemplate.update("DELETE FROM oceanbase.CDB_OB_DATA_DICTIONARY_IN_LOG WHERE TENANT_ID = 991002");
        jdbcTemplate.execute("DROP DATABASE IF EXISTS " + META_DB);
        // Removes what the fourth test's upload of 4.0.2-100 left behind: its compatibility row
        // and its package under either edition's name.
        jdbcTemplate.update("DELETE FROM binlog_ob_compatibility_info WHERE binlog_version = '4.0.2-100'");
        for (String name : List.of("obbinlog", "obbinlog-ce")) {
            softwarePackageService.getPackageByFileName(name + "-4.0.2-100.el7.x86_64.rpm")
                    .ifPresent(p -> softwarePackageService.deletePackageById(p.getId()));
        }
        // Drops every database user whose name begins with cdcro, whoever created it; this class
        // never creates one itself.
        for (String user : jdbcTemplate.queryForList("SELECT DISTINCT User FROM mysql.user WHERE User LIKE 'cdcro%'",
                String.class)) {
            jdbcTemplate.execute("DROP USER IF EXISTS '" + user + "'@'%'");
        }
        // Credentials are matched by the cluster name inside their OB JDBC secret, and those
        // without a secret are skipped.
        credentialService.listCredentials(AccessTargetType.OB).stream()
                .filter(c -> c.getObJdbcSecret() != null && OB_CLUSTER.equals(c.getObJdbcSecret().getClusterName()))
                .forEach(c -> credentialService.deleteCredential(c.getId()));
    }

    private void credential(Long obClusterId, String tenant, String user, String password) {
        // The nanoTime suffix keeps names unique across calls and runs, and validation is turned
        // off.
        credentialService.createCredential(CreateCredentialParam.builder()
                .name(PREFIX + tenant + "-" + user + "-" + System.nanoTime()).targetType(AccessTargetType.OB)
                .validate(false)
                .obJdbcCredentialProperty(ObJdbcCredentialProperty.builder().clusterId(obClusterId).clusterName(OB_CLUSTER)
                        .tenantName(tenant).username(user).password(password).build())
                .build());
    }

    private Long tenantIdOf(String name) {
        return jdbcTemplate.queryForObject("SELECT t.id FROM ob_tenant t JOIN ob_cluster c ON c.id = t.cluster_id "
                + "WHERE c.name = ? AND t.name = ?", Long.class, OB_CLUSTER, name);
    }

    /**
     * Returns the first value the proxy holds for this setting of tenant t1, or null when there is
     * none, which the last test uses to check removal.
     */
    private String proxyConfig(String name) {
        return jdbcTemplate.queryForList("SELECT value FROM obproxy_standin.proxy_config WHERE tenant_name = ? "
                + "AND name = ?", String.class, PREFIX + "t1", name).stream().findFirst().orElse(null);
    }

    /**
     * The socket closes before the port is used, so another process could take the port in
     * between.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls the task row every 100 ms up to 1800 times, about three minutes, until it reaches a
     * terminal state.
     */
    private TaskInstanceOverview await(TaskInstance task) throws InterruptedException {
        for (int i = 0; i < 1800; i++) {
            TaskInstanceOverview row = taskRepository.findById(task.getId()).orElseThrow();
            if (row.getState().isTerminateState()) {
                return row;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("task " + task.getId() + " did not finish");
    }

    /**
     * On failure the assertion message lists each failed subtask's name and message, joined by
     * semicolons.
     */
    private void succeed(Supplier<TaskInstance> submit) throws InterruptedException {
        TaskInstanceOverview row = await(submit.get());
        assertThat(row.getState()).as(subtaskRepository.findByTaskInstanceIdOrderById(row.getId()).stream()
                .filter(s -> s.getState() == TaskState.FAILED).map(s -> s.getName() + ": " + s.getMessage())
                .collect(Collectors.joining("; "))).isEqualTo(TaskState.SUCCESSFUL);
    }

    /**
     * Passes only when the call throws an OcpException with exactly this error code.
     */
    private static void assertCode(ErrorCodes code, Runnable call) {
        assertThatThrownBy(call::run).isInstanceOfSatisfying(OcpException.class,
                e -> assertThat(e.getErrorCode()).isEqualTo(code));
    }

    private List<BinlogServerEntity> servers() {
        // Server rows are read from the metadb on every call, so the result reflects the latest
        // add or delete.
        return daoManager.nullSafeGetCluster(clusterId).getServers();
    }

    /**
     * Counts processes with this name on the agent at index host, which follows the order of IPS.
     */
    private long processes(int host, String name) {
        return agents.get(host).state().processes().stream().filter(p -> p.name().equals(name)).count();
    }

    /**
     * The tenant's binlog service as a view: the first entry listed for the OB cluster, whose
     * nodes are its instances.
     */
    private BinlogInstance binlogService() {
        return instanceService.listBinlogInstancesByObClusterId(
                jdbcTemplate.queryForObject("SELECT id FROM ob_cluster WHERE name = ?", Long.class, OB_CLUSTER))
                .stream().findFirst().orElseThrow();
    }

    @Test
    @Order(1)
    void createClusterViewsStatsAndParameters() throws Exception {
        // Only the first two hosts join at creation, and the third is added in the third test; the
        // startup parameter is checked later in the metadb config.
        CreateBinlogClusterRequest request = CreateBinlogClusterRequest.builder()
                .name(PREFIX + "cluster").rpmName(rpm).servers(List.of(hostIds.get(0), hostIds.get(1)))
                .address("127.0.0.61").port(2983).installPath(INSTALL_PATH).runUser("admin")
                .metadbConfig(CreateBinlogClusterRequest.BinlogClusterMetadbConfig.builder().tenantId(metaTenantId)
                        .username(META_USER).database(META_DB).address("127.0.0.1").port(3306).build())
                .startupParameters(List.of(new CreateBinlogClusterRequest.BinlogClusterStartupParameter(
                        "binlog_max_file_size", "1048576")))
                .build();
        TaskInstance task = clusterOperationService.createBinlogCluster(request);
        // The lambda returns the task that was already submitted, so succeed only waits on it; the
        // cluster id is then looked up by name.
        succeed(() -> task);
        clusterId = daoManager.findBinlogServiceByName(PREFIX + "cluster").orElseThrow().getId();
        // Repeating the same request must fail on the name, so cluster names are unique.
        assertCode(ErrorCodes.BINLOG_CLUSTER_NAME_ALREADY_EXISTS,
                () -> clusterOperationService.createBinlogCluster(request));

        BinlogCluster cluster = clusterService.getBinlogCluster(clusterId);
        assertThat(cluster.getStatus()).isEqualTo(BinlogClusterStatus.RUNNING);
        // The version matches the 4.0.1-100 in the rpm file name.
        assertThat(cluster.getVersion()).isEqualTo("4.0.1-100");
        assertThat(cluster.getServers()).extracting(s -> s.getIp() + "/" + s.getStatus())
                .containsExactlyInAnyOrder("127.0.0.61/RUNNING", "127.0.0.62/RUNNING");
        assertThat(processes(0, "logproxy")).isEqualTo(1);
        // per-server stats on the detail, cluster totals on the list view (8 cores per stand-in host)
        assertThat(cluster.getServers()).allSatisfy(s -> assertThat(s.getResourceStats().getCpuTotal()).isEqualTo(8.0));
        List<BinlogCluster> view = clusterService.listBinlogClustersView(QueryBinlogClusterParam.builder()
                .binlogClusterIdList(List.of(clusterId)).build(), PageRequest.of(0, 10)).getContent();
        assertThat(view).extracting(BinlogCluster::getName).containsExactly(PREFIX + "cluster");
        // Two servers of eight cores each sum to 16 on the list view.
        assertThat(view.get(0).getResourceStats().getCpuTotal()).isEqualTo(16.0);
        assertThat(clusterService.getBinlogClusterByHostId(hostIds.get(1))).map(BinlogCluster::getId)
                .contains(clusterId);
        // Both lookups record the meta tenant as the metadb of this cluster alone.
        assertThat(metadbHelper.listBinlogClusterNamesUsingTenantAsMetadb(metaTenantId))
                .containsExactly(PREFIX + "cluster");
        assertThat(metadbHelper.listAllBinlogClusterMetadbRelation().get(metaTenantId))
                .containsExactly(PREFIX + "cluster");

        // the startup parameter went into the binlog metadb's config, among the service's own defaults
        assertThat(clusterParameterService.listBinlogClusterParameters(clusterId))
                .extracting(p -> p.getName() + "=" + p.getValue())
                .contains("binlog_max_file_size=1048576", "max_instance_replicate_num=5");
        // The change is checked in the binlog metadb's config_template table as well as through
        // the service.
        clusterParameterService.modifyBinlogClusterParameter(clusterId, "binlog_expire_logs_seconds", "7200");
        assertThat(jdbcTemplate.queryForObject("SELECT value FROM " + META_DB + ".config_template "
                + "WHERE key_name = 'binlog_expire_logs_seconds'", String.class)).isEqualTo("7200");
        // Parameter info for 3.0.0 omits enable_resource_check but keeps binlog_max_file_size, so
        // the list depends on the version.
        assertThat(clusterParameterService.listBinlogClusterParameterInfo("3.0.0"))
                .extracting(p -> p.getName()).doesNotContain("enable_resource_check").contains("binlog_max_file_size");
    }

    @Test
    @Order(2)
    void activateTenantBinlogServiceAndWorkItsInstances() throws Exception {
        ActiveBinlogPreCheckRequest precheck = new ActiveBinlogPreCheckRequest();
        // Two hours back lies before the log window, which begins one hour back, so the only error
        // is the early start.
        precheck.setBinlogStartScnDateTime(OffsetDateTime.now().minusHours(2));
        assertThat(tenantBinlogManager.activeTenantBinlogServicePreCheck(tenantId, precheck)
                .getActiveBinlogPreCheckErrorMessages()).extracting(e -> e.getCause() + ": " + e.getMessage())
                .containsExactly("START_SCN_TOO_EARLY_PALF: The binlog start time is earlier than the oldest log the "
                        + "tenant keeps.");
        // One minute back lies inside the window and after the dictionary snapshot at fifty
        // minutes back, so no errors remain.
        precheck.setBinlogStartScnDateTime(OffsetDateTime.now().minusMinutes(1));
        ActiveBinlogPreCheckResult result = tenantBinlogManager.activeTenantBinlogServicePreCheck(tenantId, precheck);
        assertThat(result.getActiveBinlogPreCheckErrorMessages()).isEmpty();

        ActivateTenantBinlogServiceRequest request = new ActivateTenantBinlogServiceRequest();
        request.setBinlogClusterId(clusterId);
        request.setObproxyClusterIdList(List.of(proxyId));
        request.setBinlogFileReserveHours(24);
        request.setBinlogFileDiskSizeLimit(10);
        request.setInstanceCount(2);
        // Two instances are requested, starting from the time the precheck just accepted.
        request.setBinlogStartScnDateTime(precheck.getBinlogStartScnDateTime());
        succeed(() -> tenantBinlogManager.activateTenantBinlogService(tenantId, request));
        assertCode(ErrorCodes.BINLOG_TENANT_SERVICE_ALREADY_EXISTS,
                () -> tenantBinlogManager.activateTenantBinlogService(tenantId, request));

        TenantBinlogService service = tenantBinlogManager.getTenantBinlogService(tenantId);
        assertThat(service.getStatus()).isEqualTo(TenantBinlogServiceStatus.RUNNING);
        assertThat(service.getBinlogFileReserveHours()).isEqualTo(24L);
        assertThat(service.getBinlogFileDiskSizeLimit()).isEqualTo(10L);

        // the proxy routes the tenant's binlog requests to the binlog cluster
        assertThat(service.getObproxyClusters()).extracting(c -> c.getObproxyClusterName())
                .containsExactly(PREFIX + "proxy");
        // The proxy's binlog endpoint is the cluster address and port given at creation.
        assertThat(proxyConfig("binlog_service_ip")).isEqualTo("127.0.0.61:2983");
        assertThat(proxyConfig("init_sql")).contains("set _show_ddl_in_compat_mode = 1");

        BinlogInstance view = binlogService();
        assertThat(view.getNodes()).hasSize(2);
        assertThat(view.getNodes()).extracting(BinlogInstanceNode::getRole)
                .containsExactlyInAnyOrder(BinlogInstanceRole.MASTER, BinlogInstanceRole.SLAVE);
        assertThat(view.getNodes()).allSatisfy(n -> {
            assertThat(n.getStatus()).isEqualTo(TenantBinlogServiceStatus.RUNNING);
            // Each instance keeps its data under <installPath>/run/<instanceName>/data.
            assertThat(n.getBinlogFilePath()).isEqualTo(INSTALL_PATH + "/run/" + n.getInstanceName() + "/data");
            assertThat(n.getBinlogStartPosition()).isNotNull();
        });
        // Instance names are picked by role here and reused for every later instance call; after
        // the switch below, slave is the master.
        String master = view.getNodes().stream().filter(n -> n.getRole() == BinlogInstanceRole.MASTER)
                .findFirst().orElseThrow().getInstanceName();
        String slave = view.getNodes().stream().filter(n -> n.getRole() == BinlogInstanceRole.SLAVE)
                .findFirst().orElseThrow().getInstanceName();
        assertThat(view.getName()).isEqualTo(master);
        // The same single service is found both by binlog cluster and by proxy cluster.
        assertThat(instanceService.listBinlogInstances(clusterId)).extracting(BinlogInstance::getId)
                .containsExactly(view.getId());
        assertThat(instanceService.listBinlogInstancesByObproxyClusterId(proxyId)).extracting(BinlogInstance::getId)
                .containsExactly(view.getId());

        // throttle: IOPS given in MiB, kept in bytes by the service
        BinlogInstanceThrottleRequest throttle = new BinlogInstanceThrottleRequest();
        throttle.setThrottleDumpIops(2L);
        throttle.setThrottleConvertRps(500L);
        instanceService.configureBinlogInstanceThrottle(clusterId, slave, throttle);
        BinlogInstanceThrottle read = instanceService.getBinlogInstanceThrottle(clusterId, slave);
        assertThat(read.getThrottleDumpIops()).isEqualTo(2L);
        assertThat(read.getThrottleConvertRps()).isEqualTo(500L);
        // 2 MiB reaches the instance as 2*1024*1024 = 2097152 bytes, while the service reads back
        // 2.
        assertThat(BinlogServiceStandIn.clusterOf("127.0.0.61").instance(slave).variables())
                .containsEntry("throttle_dump_iops", String.valueOf(2L * 1024 * 1024));

        // dumps the service reports
        BinlogServiceStandIn.clusterOf("127.0.0.61").instance(master).dumps.put("7",
                new String[] {"app", "127.0.0.1:2883", "10.0.0.9:51000", "mysql-bin.000001:4"});
        assertThat(instanceService.listBinlogInstanceDumps(clusterId, master))
                .extracting(d -> d.getDumpId() + "/" + d.getClient()).containsExactly("7/10.0.0.9:51000");

        // instance parameters
        instanceParameterService.modifyBinlogInstanceParameter(clusterId, slave,
                new com.veldevel.ocp.binlog.request.ModifyBinlogClusterParameterRequest("binlog_checksum", "NONE"));
        // The description shown is the known text for binlog_checksum, checked together with the
        // new value.
        assertThat(instanceParameterService.listBinlogInstanceParameters(clusterId, slave))
                .extracting(p -> p.getName() + "=" + p.getValue() + ": " + p.getDescription())
                .contains("binlog_checksum=NONE: Checksum algorithm of the binlog events, CRC32 or NONE.");

        // stop, start and restart a slave
        succeed(() -> instanceService.stopBinlogInstance(clusterId, slave));
        assertThat(daoManager.nullSafeGetBinlogInstance(clusterId, slave).getStatus())
                .isEqualTo(TenantBinlogServiceStatus.STOPPED);
        // Start and restart each run as their own task, and the slave must be RUNNING after the
        // restart.
        succeed(() -> instanceService.startBinlogInstance(clusterId, slave));
        succeed(() -> instanceService.restartBinlogInstance(clusterId, slave));
        assertThat(daoManager.nullSafeGetBinlogInstance(clusterId, slave).getStatus())
                .isEqualTo(TenantBinlogServiceStatus.RUNNING);

        // switch master to the slave
        succeed(() -> instanceService.switchMasterBinlogInstance(clusterId, slave, false));
        // The switch promotes the former slave, and the service view then takes its name.
        assertThat(daoManager.nullSafeGetBinlogInstance(clusterId, slave).getRole())
                .isEqualTo(BinlogInstanceRole.MASTER);
        assertThat(binlogService().getName()).isEqualTo(slave);

        // add one instance on the second server, then delete a slave
        AddBinlogInstanceRequest add = new AddBinlogInstanceRequest();
        add.setTenantId(tenantId);
        AddBinlogInstanceRequest.AddInstanceParam param = new AddBinlogInstanceRequest.AddInstanceParam();
        param.setBinlogServerId(servers().get(1).getId());
        param.setInstanceCount(1);
        AddBinlogInstanceRequest.AddInstanceParam foreign = new AddBinlogInstanceRequest.AddInstanceParam();
        // Server id -1 belongs to no cluster, so the request is refused with an exception before
        // any task is awaited.
        foreign.setBinlogServerId(-1L);
        foreign.setInstanceCount(1);
        add.setAddInstanceParamList(List.of(foreign));
        assertCode(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, () -> instanceService.addBinlogInstances(clusterId, add));
        add.setAddInstanceParamList(List.of(param));
        succeed(() -> instanceService.addBinlogInstances(clusterId, add));
        assertThat(binlogService().getNodes()).hasSize(3);
        // The former slave is now master and may not be deleted; the former master, now a slave,
        // is deleted directly with no task awaited.
        assertCode(ErrorCodes.BINLOG_INSTANCE_NOT_ALLOWED_DELETE_MASTER,
                () -> instanceService.deleteBinlogInstance(clusterId, slave));
        instanceService.deleteBinlogInstance(clusterId, master);
        assertThat(binlogService().getNodes()).extracting(BinlogInstanceNode::getInstanceName).doesNotContain(master)
                .hasSize(2);

        // modify: retention and size go to every instance
        ModifyTenantBinlogServiceRequest modify = new ModifyTenantBinlogServiceRequest();
        modify.setBinlogFileReserveHours(48);
        modify.setBinlogFileDiskSizeLimit(20);
        succeed(() -> tenantBinlogManager.modifyTenantBinlogService(tenantId, modify));
        // 48 hours is 48*3600 = 172800 seconds and 20 GiB is 20*1024^3 = 21474836480 bytes, both
        // pushed to the remaining instances.
        assertThat(instanceParameterService.listBinlogInstanceParameters(clusterId, slave))
                .extracting(p -> p.getName() + "=" + p.getValue())
                .contains("binlog_expire_logs_seconds=172800", "binlog_expire_logs_size=" + 20L * 1024 * 1024 * 1024);
        assertThat(tenantBinlogManager.getTenantBinlogService(tenantId).getStatus())
                .isEqualTo(TenantBinlogServiceStatus.RUNNING);
    }

    @Test
    @Order(3)
    void serverScaleStartStopAndHealthSync() throws Exception {
        AddBinlogServerRequest add = new AddBinlogServerRequest();
        // The third host joins, and its server is then found by address because the request
        // returns no server id.
        add.setServers(List.of(hostIds.get(2)));
        succeed(() -> serverOperationService.addBinlogServer(clusterId, add));
        BinlogServerEntity third = servers().stream().filter(s -> s.getIp().equals("127.0.0.63")).findFirst()
                .orElseThrow();
        assertThat(third.getStatus()).isEqualTo(BinlogServerStatus.RUNNING);
        assertThat(processes(2, "logproxy")).isEqualTo(1);
        // the flow's stats sync refreshed the cached server stats (cached with two servers before)
        assertThat(resourceStatService.listServerResourceStats(clusterId)).hasSize(3);

        // Stopping the server ends the logproxy process on the third agent, and starting it sets
        // the row back to RUNNING.
        succeed(() -> serverOperationService.stopBinlogServer(clusterId, third.getId()));
        assertThat(daoManager.nullSafeGetServer(third.getId()).getStatus()).isEqualTo(BinlogServerStatus.STOPPED);
        assertThat(processes(2, "logproxy")).isZero();
        succeed(() -> serverOperationService.startBinlogServer(clusterId, third.getId()));
        assertThat(daoManager.nullSafeGetServer(third.getId()).getStatus()).isEqualTo(BinlogServerStatus.RUNNING);

        // health sync: a server whose endpoint stops answering turns UNAVAILABLE, and RUNNING again once back
        Long secondId = servers().stream().filter(s -> s.getIp().equals("127.0.0.62")).findFirst().orElseThrow()
                .getId();
        // The process is stopped on the agent directly, outside any task, so only the sync can
        // notice it.
        long pid = agents.get(1).state().processes().stream().filter(p -> p.name().equals("logproxy"))
                .findFirst().orElseThrow().pid();
        agents.get(1).state().stopProcess(pid);
        syncService.syncBinlogCluster(clusterId);
        assertThat(daoManager.nullSafeGetServer(secondId).getStatus()).isEqualTo(BinlogServerStatus.UNAVAILABLE);
        // One unavailable server out of three leaves the cluster RUNNING.
        assertThat(daoManager.nullSafeGetCluster(clusterId).getStatus()).isEqualTo(BinlogClusterStatus.RUNNING);
        // The process is restarted with the same path, user and port 2983 so the endpoint answers
        // again.
        agents.get(1).state().startProcess("logproxy", INSTALL_PATH + "/bin/logproxy", "admin", List.of(2983));
        syncService.syncBinlogCluster(clusterId);
        assertThat(daoManager.nullSafeGetServer(secondId).getStatus()).isEqualTo(BinlogServerStatus.RUNNING);

        succeed(() -> serverOperationService.deleteBinlogServer(clusterId, third.getId()));
        assertThat(servers()).extracting(BinlogServerEntity::getIp)
                .containsExactlyInAnyOrder("127.0.0.61", "127.0.0.62");
        // Deleting the server also removes the third host's BINLOG_SERVICE reservation.
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM compute_host_service WHERE host_id = ? "
                + "AND type = 'BINLOG_SERVICE'", Integer.class, hostIds.get(2))).isZero();
        assertThat(daoManager.nullSafeGetCluster(clusterId).getStatus()).isEqualTo(BinlogClusterStatus.RUNNING);
    }

    @Test
    @Order(4)
    void clusterStopStartRestartUpgradeAndCompatibility() throws Exception {
        succeed(() -> clusterOperationService.stopBinlogCluster(clusterId));
        assertThat(daoManager.nullSafeGetCluster(clusterId).getStatus()).isEqualTo(BinlogClusterStatus.STOPPED);
        assertThat(servers()).allSatisfy(s -> assertThat(s.getStatus()).isEqualTo(BinlogServerStatus.STOPPED));
        assertThat(processes(0, "logproxy") + processes(1, "logproxy")).isZero();
        assertCode(ErrorCodes.BINLOG_CLUSTER_STATUS_INVALID,
                () -> clusterOperationService.stopBinlogCluster(clusterId));
        // Start and then restart each return the cluster to RUNNING, with every server RUNNING
        // after the restart.
        succeed(() -> clusterOperationService.startBinlogCluster(clusterId));
        assertThat(daoManager.nullSafeGetCluster(clusterId).getStatus()).isEqualTo(BinlogClusterStatus.RUNNING);
        succeed(() -> clusterOperationService.restartBinlogCluster(clusterId));
        assertThat(daoManager.nullSafeGetCluster(clusterId).getStatus()).isEqualTo(BinlogClusterStatus.RUNNING);
        assertThat(servers()).allSatisfy(s -> assertThat(s.getStatus()).isEqualTo(BinlogServerStatus.RUNNING));

        // the new rpm carries version-compatible.json, learnt at upload
        String newRpm = buildRpm("4.0.2", "100", "[\"4.2.1.1\", \"3.2.4.0\"]");
        // The upload file name is the rpm's base name, the part after the last slash.
        softwarePackageService.storePackage(new MockMultipartFile("file", newRpm.substring(newRpm.lastIndexOf('/') + 1),
                "application/octet-stream", java.nio.file.Files.readAllBytes(java.nio.file.Path.of(newRpm))));
        assertThat(daoManager.findBinlogObCompatibilityInfoByBinlogVersion("4.0.2-100")).isPresent();

        UpgradeBinlogClusterRequest upgrade = new UpgradeBinlogClusterRequest();
        upgrade.setPackageName(packageName);
        upgrade.setDestVersion("4.0.1-100");
        upgrade.setOperatingSystem("el7");
        // Upgrading to 4.0.1-100, the version already running, is refused.
        assertThatThrownBy(() -> clusterOperationService.upgradeBinlogCluster(clusterId, upgrade))
                .isInstanceOf(OcpException.class);
        upgrade.setDestVersion("4.0.2-100");
        // After the upgrade the cluster reports the new version and its instances keep running.
        succeed(() -> clusterOperationService.upgradeBinlogCluster(clusterId, upgrade));
        assertThat(daoManager.nullSafeGetCluster(clusterId).getVersion()).isEqualTo("4.0.2-100");
        assertThat(daoManager.nullSafeGetCluster(clusterId).getStatus()).isEqualTo(BinlogClusterStatus.RUNNING);
        assertThat(binlogService().getNodes())
                .allSatisfy(n -> assertThat(n.getStatus()).isEqualTo(TenantBinlogServiceStatus.RUNNING));

        Long obClusterId = jdbcTemplate.queryForObject("SELECT id FROM ob_cluster WHERE name = ?", Long.class,
                OB_CLUSTER);
        assertThat(compatibilityService.checkBinlogObCompatibility(obClusterId,
                new CheckBinlogCompatibilityRequest("4.2.1.0"))).extracting(r -> r.getCompatible()).containsExactly(true);
        assertThat(compatibilityService.checkBinlogObCompatibility(obClusterId,
                new CheckBinlogCompatibilityRequest("4.3.0.0"))).extracting(r -> r.getCompatible()).containsExactly(false);
        assertThat(compatibilityService.checkBinlogObCompatibility(obClusterId,
                new CheckBinlogCompatibilityRequest("4.2.1.2"))).extracting(r -> r.getCompatible()).containsExactly(false);
    }

    @Test
    @Order(5)
    void deactivateTenantBinlogServiceAndDeleteCluster() throws Exception {
        succeed(() -> tenantBinlogManager.deactivateTenantBinlogService(tenantId));
        // After deactivation the getter returns null, no instances remain on the first server and
        // the proxy setting is gone.
        assertThat(tenantBinlogManager.getTenantBinlogService(tenantId)).isNull();
        assertThat(BinlogServiceStandIn.clusterOf("127.0.0.61").instances()).isEmpty();
        assertThat(proxyConfig("binlog_service_ip")).isNull();

        succeed(() -> clusterOperationService.deleteBinlogCluster(clusterId));
        assertThat(daoManager.findBinlogServiceByName(PREFIX + "cluster")).isEmpty();
        assertThat(processes(0, "logproxy") + processes(1, "logproxy")).isZero();
        // Deleting the cluster also drops its metadb database and the hosts' BINLOG_SERVICE
        // reservations.
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM information_schema.SCHEMATA "
                + "WHERE SCHEMA_NAME = ?", Integer.class, META_DB)).isZero();
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM compute_host_service WHERE host_id IN (?, ?) "
                + "AND type = 'BINLOG_SERVICE'", Integer.class, hostIds.get(0), hostIds.get(1))).isZero();
    }

    /** Builds an rpm of the binlog package holding version-compatible.json with the given OB versions. */
    private String buildRpm(String version, String build, String obVersions) throws Exception {
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("blrpm");
        // The spec packages only the compatibility JSON, with logproxy-version and ob-versions,
        // under /home/ds/oblogproxy/env.
        String spec = "Name: " + packageName + "\nVersion: " + version + "\nRelease: " + build + ".el7\n"
                + "Summary: t\nLicense: MIT\nBuildArch: x86_64\n%description\nt\n%install\n"
                + "mkdir -p %{buildroot}/home/ds/oblogproxy/env\n"
                + "echo '{\"logproxy-version\": \"" + version + "\", \"ob-versions\": " + obVersions + "}' > "
                + "%{buildroot}/home/ds/oblogproxy/env/version-compatible.json\n"
                + "%files\n/home/ds/oblogproxy/env/version-compatible.json\n";
        java.nio.file.Files.writeString(dir.resolve("t.spec"), spec);
        // The defines build under a temporary topdir and turn off post-install processing and
        // build-id links.
        Process process = new ProcessBuilder("rpmbuild", "--define", "_topdir " + dir, "--define",
                "__os_install_post %{nil}", "--define", "_build_id_links none", "-bb", dir.resolve("t.spec").toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A nonzero exit fails the test; rpmbuild's output is discarded, so its reason is not
        // shown.
        assertThat(process.waitFor()).isZero();
        // The path follows rpmbuild's RPMS/<arch> layout, with a name built from the spec's Name,
        // Version and Release.
        return dir.resolve("RPMS/x86_64/" + packageName + "-" + version + "-" + build + ".el7.x86_64.rpm").toString();
    }
}
