package com.veldevel.ocp.logservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.OcpApplication;
import com.veldevel.ocp.core.common.CommonCheckResult;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.constant.ob.cluster.RestartMode;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceServerStatus;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.SubtaskInstance;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceOverview;
import com.veldevel.ocp.core.model.credential.ObjectStorageSecret;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceSetParamRequest;
import com.veldevel.ocp.logservice.model.LogServiceCluster;
import com.veldevel.ocp.logservice.model.LogServiceClusterParameter;
import com.veldevel.ocp.logservice.model.LogServiceInstallAttributes;
import com.veldevel.ocp.logservice.model.LogServiceParameterInfo;
import com.veldevel.ocp.logservice.model.LogServiceParameterTemplate;
import com.veldevel.ocp.logservice.model.LogServiceParameterTemplate.ParameterItem;
import com.veldevel.ocp.logservice.param.AddLogServiceServerParam;
import com.veldevel.ocp.logservice.param.CreateLogServiceClusterParam;
import com.veldevel.ocp.logservice.param.DeleteLogServiceClusterParam;
import com.veldevel.ocp.logservice.param.DeleteLogServiceServerParam;
import com.veldevel.ocp.logservice.param.ListLogServiceClusterParam;
import com.veldevel.ocp.logservice.param.LogServiceParameterParam;
import com.veldevel.ocp.logservice.param.LogServiceParameterTemplateParam;
import com.veldevel.ocp.logservice.param.RestartLogServiceClusterParam;
import com.veldevel.ocp.logservice.param.RestartLogServiceServerParam;
import com.veldevel.ocp.logservice.param.RotateLogServiceAkParam;
import com.veldevel.ocp.logservice.param.StartLogServiceServerParam;
import com.veldevel.ocp.logservice.param.StopLogServiceServerParam;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.stubs.agent.AgentStandIn;
import com.veldevel.stubs.agent.LogServiceRoutes;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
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
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;

/**
 * One log service cluster on three hosts (agent stand-ins on 127.0.0.21-23, a fourth host 127.0.0.24 for
 * added servers) taken through its life: create, queries, parameters, access key rotation, server and
 * cluster operations, state sync, alarm targets and delete.
 */
@SpringBootTest(classes = OcpApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LogServiceClusterFlowTest {

    private static final String[] IPS = {"127.0.0.21", "127.0.0.22", "127.0.0.23", "127.0.0.24"};
    /**
     * The version fields in this file name match the listPackage query in setUp ("oblogservice",
     * "1.3.0", "100"). A rerun therefore finds the stored package instead of storing it again.
     */
    private static final String RPM = "oblogservice-1.3.0-100.el7.x86_64.rpm";
    /**
     * Expected stored form of the install path. "/home/admin/x/../logservice/" must normalize to
     * it, while "/home/admin/mylogservice" is rejected with the suffix error even though it ends
     * in the same letters.
     */
    private static final String INSTALL_PATH = "/home/admin/logservice";

    @Autowired
    private LogServiceClusterService clusterService;
    @Autowired
    private LogServiceServerService serverService;
    @Autowired
    private LogServiceZoneService zoneService;
    @Autowired
    private LogServiceClusterSyncService syncService;
    /**
     * Reads cluster and server entities straight from the metadb; rotateAccessKey also uses it to
     * force a status without going through the cluster service.
     */
    @Autowired
    private LogServiceDaoManager daoManager;
    @Autowired
    private LogServiceHostOperationService logServiceHostOperationService;
    @Autowired
    private HostOperationService hostOperationService;
    /**
     * Gives an executor that talks to the cluster's agents directly, which lets
     * parametersAndTemplates change a value without going through the service's cache.
     */
    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;
    @Autowired
    private CredentialService credentialService;
    @Autowired
    private SoftwarePackageService softwarePackageService;
    @Autowired
    private AlarmTargetService alarmTargetService;
    /**
     * refreshAndPublish makes a changed config_properties row take effect; test 3 relies on the
     * parameter list changing only after this call.
     */
    @Autowired
    private PropertyService propertyService;
    @Autowired
    private TaskInstanceOverviewRepository taskRepository;
    @Autowired
    private SubtaskInstanceRepository subtaskRepository;
    /**
     * Used for setup, for cleanup and for checking tables that the services do not expose.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    private final List<AgentStandIn> agents = new ArrayList<>();
    /**
     * Filled in IPS order, so hostIds.get(i) is the host of agents.get(i).
     */
    private final List<Long> hostIds = new ArrayList<>();
    private long packageId;
    /**
     * The first credential (ak-1/sk-1, endpoint oss.local); rotateAccessKey checks later keys
     * against it.
     */
    private long credentialId;
    /**
     * Set by createListAndDetail and read by every later test.
     */
    private long clusterId;

    @BeforeAll
    void setUp() throws Exception {
        for (String ip : IPS) {
            agents.add(new AgentStandIn(ip, freePort()));
        }
        // Child tables are cleared before their parents (servers, zones, clusters; template items,
        // templates). createListAndDetail later asserts that log_service_cluster is empty, which
        // depends on this cleanup.
        jdbcTemplate.update("DELETE FROM log_service_server");
        jdbcTemplate.update("DELETE FROM log_service_zone");
        jdbcTemplate.update("DELETE FROM log_service_cluster");
        jdbcTemplate.update("DELETE FROM log_service_parameter_template_item");
        jdbcTemplate.update("DELETE FROM log_service_parameter_template");
        // A multi-table DELETE removes the host service reservations of earlier runs before the
        // compute_host rows they point to.
        jdbcTemplate.update("DELETE s FROM compute_host_service s JOIN compute_host h ON h.id = s.host_id "
                + "WHERE h.inner_ip_address LIKE '127.0.0.2_'");
        jdbcTemplate.update("DELETE FROM compute_host WHERE inner_ip_address LIKE '127.0.0.2_'");
        // INSERT IGNORE keeps one region row across reruns; every zone refers to it by the name
        // 'ls-region'.
        jdbcTemplate.update("INSERT IGNORE INTO compute_region (name) VALUES ('ls-region')");
        for (AgentStandIn agent : agents) {
            String ip = agent.state().address();
            jdbcTemplate.update("INSERT INTO compute_host (name, inner_ip_address, agent_port, architecture) "
                    + "VALUES (?, ?, ?, 'x86_64')", "ls-host-" + ip, ip, agent.port());
            // update returns only a row count, so the new host id is read back by IP address.
            hostIds.add(jdbcTemplate.queryForObject("SELECT id FROM compute_host WHERE inner_ip_address = ?",
                    Long.class, ip));
        }
        List<?> packages = softwarePackageService.listPackage(FileType.LOG_SERVICE_INSTALL_PACKAGE, "oblogservice",
                "1.3.0", "100");
        // If listPackage finds nothing, the package is stored from a multipart file whose body is
        // just the bytes of "rpm". Otherwise the existing package is looked up by file name.
        // Either branch yields the id.
        packageId = (packages.isEmpty() ? softwarePackageService.storePackage(new MockMultipartFile("file", RPM,
                "application/octet-stream", "rpm".getBytes(StandardCharsets.UTF_8)))
                : softwarePackageService.nullSafeGetPackageByName(RPM)).getId();
        credentialId = credential("ak-1", "sk-1", "oss.local");
    }

    @AfterAll
    void tearDown() {
        agents.forEach(AgentStandIn::close);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private long credential(String ak, String sk, String endpoint) {
        // The name carries System.nanoTime(), so calls with the same access key, and reruns, still
        // get distinct credential names.
        return credentialService.createCredential(CreateCredentialParam.builder()
                .name("ls-" + ak + "-" + System.nanoTime()).targetType(AccessTargetType.OBJECT_STORAGE)
                .validate(false)
                .objectStorageSecret(ObjectStorageSecret.builder().objectStorageType("S3").endpoint(endpoint)
                        .accessKeyId(ak).accessKeySecret(sk).region("r1").build())
                .build()).getId();
    }

    /**
     * Builds one zone per given host, named z1, z2, … in argument order, each with that single
     * server. Passing two hosts, or the same host twice, therefore changes the topology the
     * service checks. The fixed name "ls-flow" is what makes a second create hit the duplicate
     * name error. The rpc port 8100 reappears in the agent's server list as "ip:8100", and
     * "/data/ls/../logservice" is expected back as "/data/logservice".
     */
    private CreateLogServiceClusterParam createParam(String installPath, String version, Long... hosts) {
        CreateLogServiceClusterParam param = new CreateLogServiceClusterParam();
        param.setName("ls-flow");
        param.setCredentialId(credentialId);
        param.setVersion(version);
        param.setInstallAttributes(LogServiceInstallAttributes.builder().installPath(installPath).runUser("admin")
                .rpcPort(8100).webPort(8101).localStoragePath("/data/ls/../logservice")
                .objectStoragePath("bucket/ls").build());
        List<CreateLogServiceClusterParam.ZoneSpec> zones = new ArrayList<>();
        for (int i = 0; i < hosts.length; i++) {
            CreateLogServiceClusterParam.ZoneSpec zone = new CreateLogServiceClusterParam.ZoneSpec();
            zone.setName("z" + (i + 1));
            zone.setRegionName("ls-region");
            zone.setServers(List.of(hosts[i]));
            zone.setArchitecture("x86_64");
            zone.setPackageOperatingSystem("el7");
            zones.add(zone);
        }
        param.setZones(zones);
        return param;
    }

    private TaskInstanceOverview await(TaskInstance task) throws InterruptedException {
        // Polls up to 1200 times at 100 ms, about 120 seconds. It returns on any terminal state,
        // failed as well as successful, and throws AssertionError if the task never ends.
        for (int i = 0; i < 1200; i++) {
            // Rereads the overview row on each pass, because the TaskInstance handed back at
            // submit time does not change.
            TaskInstanceOverview row = taskRepository.findById(task.getId()).orElseThrow();
            if (row.getState().isTerminateState()) {
                return row;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("task " + task.getId() + " did not finish");
    }

    /**
     * Takes a Supplier so the caller can submit inline. The assertion description joins with "; "
     * the messages of FAILED subtasks, so a failed run reports why it failed instead of only its
     * state.
     */
    private void succeed(Supplier<TaskInstance> submit) throws InterruptedException {
        TaskInstanceOverview row = await(submit.get());
        assertThat(row.getState()).as(subtaskRepository.findByTaskInstanceIdOrderById(row.getId()).stream()
                .filter(s -> s.getState() == TaskState.FAILED).map(SubtaskInstance::getMessage)
                .collect(Collectors.joining("; "))).isEqualTo(TaskState.SUCCESSFUL);
    }

    /**
     * Passes only if the call throws an OcpException carrying exactly this error code; no
     * exception, another type or another code fails.
     */
    private static void assertCode(ErrorCodes code, Runnable call) {
        assertThatThrownBy(call::run).isInstanceOfSatisfying(OcpException.class,
                e -> assertThat(e.getErrorCode()).isEqualTo(code));
    }

    private LogServiceClusterEntity cluster() {
        // Reloads the entity on each call, so status checks after a task see the state written by
        // that task.
        return daoManager.nullSafeGet(clusterId);
    }

    private List<LogServiceServerEntity> servers() {
        // Flattens the servers of all zones in zone order.
        return cluster().getZones().stream().flatMap(z -> z.getServers().stream()).toList();
    }

    private long pid(int host) {
        return agents.get(host).state().processes().stream().filter(p -> p.name().equals("oblogservice"))
                .findFirst().orElseThrow().pid();
    }

    private List<String> serviceNamesOn(long hostId) {
        // Each row comes back as "name#software_package_id", so one assertion checks both the
        // reserved service name and its package.
        return jdbcTemplate.queryForList("SELECT CONCAT(name, '#', software_package_id) FROM compute_host_service "
                + "WHERE host_id = ? AND type = 'LOG_SERVICE'", String.class, hostId);
    }

    @Test
    @Order(1)
    void createListAndDetail() throws Exception {
        Long h1 = hostIds.get(0);
        Long h2 = hostIds.get(1);
        Long h3 = hostIds.get(2);
        // Two hosts mean two zones, which is rejected; the next call has three zones but repeats
        // h1, and it is rejected as well.
        assertCode(ErrorCodes.LOG_SERVICE_CREATE_TOPOLOGY_NOT_SUPPORTED,
                () -> clusterService.createCluster(createParam(INSTALL_PATH, "1.3.0-100", h1, h2)));
        assertCode(ErrorCodes.LOG_SERVICE_CREATE_TOPOLOGY_NOT_SUPPORTED,
                () -> clusterService.createCluster(createParam(INSTALL_PATH, "1.3.0-100", h1, h1, h3)));
        // A relative path fails the host path check before any suffix rule applies.
        assertCode(ErrorCodes.COMPUTE_HOST_PATH_INVALID,
                () -> clusterService.createCluster(createParam("home/logservice", "1.3.0-100", h1, h2, h3)));
        assertCode(ErrorCodes.LOG_SERVICE_INSTALL_PATH_SUFFIX_INVALID,
                () -> clusterService.createCluster(createParam("/home/admin/mylogservice", "1.3.0-100", h1, h2, h3)));
        // Version 1.2.9-100 is refused even though the install attributes are valid.
        assertCode(ErrorCodes.LOG_SERVICE_PACKAGE_VERSION_NOT_SUPPORTED,
                () -> clusterService.createCluster(createParam(INSTALL_PATH, "1.2.9-100", h1, h2, h3)));
        // None of the rejected creates left a cluster row behind.
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM log_service_cluster", Integer.class)).isZero();

        // the install path is normalized before it is stored
        CreateLogServiceClusterParam param = createParam("/home/admin/x/../logservice/", "1.3.0-100", h1, h2, h3);
        TaskInstance task = clusterService.createCluster(param);
        // The cluster row already exists when createCluster returns, so clusterId is known before
        // the task finishes.
        clusterId = jdbcTemplate.queryForObject("SELECT id FROM log_service_cluster WHERE name = 'ls-flow'",
                Long.class);
        succeed(() -> task);
        // Once "ls-flow" exists, the same name is refused.
        assertCode(ErrorCodes.LOG_SERVICE_CLUSTER_NAME_ALREADY_EXISTS,
                () -> clusterService.createCluster(createParam(INSTALL_PATH, "1.3.0-100", h1, h2, h3)));

        LogServiceClusterEntity entity = cluster();
        assertThat(entity.getStatus()).isEqualTo(LogServiceClusterStatus.RUNNING);
        // Every server is RUNNING, and exactly one of them carries the LM flag.
        assertThat(servers()).allMatch(s -> s.getStatus() == LogServiceServerStatus.RUNNING)
                .filteredOn(LogServiceServerEntity::getIsLm).hasSize(1);
        // Agent-side view, keyed by the inner cluster id; servers are listed in zone order with
        // the rpc port.
        LogServiceRoutes.Cluster agentCluster = LogServiceRoutes.cluster(entity.getInnerClusterId());
        assertThat(agentCluster.servers()).containsExactly("127.0.0.21:8100", "127.0.0.22:8100", "127.0.0.23:8100");
        // The agent receives the full URL: bucket path, endpoint host, access key id, raw secret
        // and region r1 from the credential.
        assertThat(agentCluster.objectStoreUrl()).isEqualTo(
                "s3://bucket/ls?host=oss.local&access_id=ak-1&access_key=sk-1&s3_region=r1");
        assertThat(serviceNamesOn(h1)).containsExactly(entity.serviceName() + "#" + packageId);
        assertThat(agents.get(0).state().packages()).extracting(p -> p.installPath()).containsExactly(INSTALL_PATH);

        // "s-fl" matches inside "ls-flow", so the name filter finds substrings and not only
        // prefixes.
        LogServiceCluster listed = clusterService.listClusters(ListLogServiceClusterParam.builder().name("s-fl")
                .statusList(List.of(LogServiceClusterStatus.RUNNING)).build(), Pageable.unpaged()).getContent().get(0);
        assertThat(listed.getId()).isEqualTo(clusterId);
        assertThat(clusterService.listClusters(ListLogServiceClusterParam.builder()
                .statusList(List.of(LogServiceClusterStatus.STOPPED)).build(), Pageable.unpaged())).isEmpty();

        LogServiceCluster detail = clusterService.getCluster(clusterId);
        assertThat(detail.getInstallAttributes().getInstallPath()).isEqualTo(INSTALL_PATH);
        // The local storage path "/data/ls/../logservice" is stored normalized, just like the
        // install path.
        assertThat(detail.getInstallAttributes().getLocalStoragePath()).isEqualTo("/data/logservice");
        assertThat(detail.getInstallAttributes().getObjectStoragePath()).isEqualTo("bucket/ls");
        // The detail view replaces the secret with "xxx", unlike the agent-side URL checked above.
        assertThat(detail.getObjectStoreUrl()).contains("access_key=xxx").doesNotContain("sk-1");
        assertThat(detail.getZones()).extracting(z -> z.getRegion()).containsOnly("ls-region");
        // The host name comes from the compute_host row written in setUp.
        assertThat(detail.getZones().get(0).getServers().get(0).getHostName()).isEqualTo("ls-host-127.0.0.21");
    }

    @Test
    @Order(2)
    void parametersAndTemplates() {
        List<LogServiceParameterInfo> meta = clusterService.listParameterMeta("1.3.0");
        // For version 1.3.0, param_version, object_store_url and upload_parallelism are hidden.
        // With a null version upload_parallelism is listed, so hiding it depends on the version
        // passed.
        assertThat(meta).extracting(LogServiceParameterInfo::getName)
                .contains("enable_syslog_recycle", "cluster_id")
                .doesNotContain("param_version", "object_store_url", "upload_parallelism");
        assertThat(clusterService.listParameterMeta(null)).extracting(LogServiceParameterInfo::getName)
                .contains("upload_parallelism");
        LogServiceParameterInfo bool = meta.stream().filter(m -> m.getName().equals("enable_syslog_recycle"))
                .findFirst().orElseThrow();
        assertThat(bool.getValueRange().getAllowedValues()).isEqualTo("true,false");
        assertThat(bool.getDescription()).startsWith("Whether old log service");

        // Values go through String.valueOf, so each map value is non-null; a duplicate parameter
        // name would make toMap throw IllegalStateException.
        Map<String, String> live = clusterService.listClusterParameters(clusterId).stream()
                .collect(Collectors.toMap(LogServiceClusterParameter::getName, p -> String.valueOf(p.getValue())));
        assertThat(live).containsEntry("max_syslog_file_count", "100").doesNotContainKey("param_version");

        // a change behind the service's back is not seen while the values are cached
        remoteExecutorFactory.createLogServiceAgentExecutor(clusterId).setLogServiceParam(LogServiceSetParamRequest
                .builder().installPath(INSTALL_PATH).runUser("admin").name("max_syslog_file_count").value("7")
                .build());
        assertThat(valueOf("max_syslog_file_count")).isEqualTo("100");

        // " TRUE " is stored as "true", so the update trims and lowercases boolean input.
        LogServiceClusterParameter updated = clusterService.updateClusterParameter(clusterId,
                new LogServiceParameterParam("enable_syslog_recycle", " TRUE "));
        assertThat(updated.getValue()).isEqualTo("true");
        // After an update through the service the 7 written behind its back shows up, so
        // updateClusterParameter refreshes the cached values.
        assertThat(valueOf("max_syslog_file_count")).isEqualTo("7");
        // cluster_id is listed in the metadata but still refused for update, so being shown does
        // not make a parameter writable; param_version is refused as well.
        assertCode(ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, () -> clusterService.updateClusterParameter(clusterId,
                new LogServiceParameterParam("cluster_id", "9")));
        assertCode(ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, () -> clusterService.updateClusterParameter(clusterId,
                new LogServiceParameterParam("param_version", "9")));

        LogServiceParameterTemplate template = clusterService.createParameterTemplate(LogServiceParameterTemplateParam
                .builder().name("tpl").description("d").parameters(List.of(new ParameterItem("max_syslog_file_count",
                        "1"), new ParameterItem("enable_syslog_recycle", "false"),
                        new ParameterItem("max_syslog_file_count", "2"))).build());
        // With a repeated name the last value (2) wins, while the name keeps the position of its
        // first occurrence.
        assertThat(template.getParameters()).extracting(ParameterItem::getName, ParameterItem::getValue)
                .containsExactly(tuple("max_syslog_file_count", "2"),
                        tuple("enable_syslog_recycle", "false"));
        assertCode(ErrorCodes.LOG_SERVICE_PARAMETER_TEMPLATE_NAME_ALREADY_EXISTS, () -> clusterService
                .createParameterTemplate(LogServiceParameterTemplateParam.builder().name("tpl").build()));
        // A template may not set cluster_id, just as a live update may not.
        assertCode(ErrorCodes.LOG_SERVICE_PARAMETER_TEMPLATE_INVALID_PARAM, () -> clusterService
                .createParameterTemplate(LogServiceParameterTemplateParam.builder().name("tpl2")
                        .parameters(List.of(new ParameterItem("cluster_id", "1"))).build()));

        // The update replaces both the name and the whole item list; the values come back in the
        // given order.
        LogServiceParameterTemplate changed = clusterService.updateParameterTemplate(template.getId(),
                LogServiceParameterTemplateParam.builder().name("tpl-new").parameters(List.of(
                        new ParameterItem("max_syslog_file_count", "3"),
                        new ParameterItem("log_disk_utilization_threshold", "90"))).build());
        assertThat(changed.getParameters()).extracting(ParameterItem::getValue).containsExactly("3", "90");
        LogServiceParameterTemplate read = clusterService.getParameterTemplate(template.getId());
        assertThat(read.getName()).isEqualTo("tpl-new");
        assertThat(read.getCreateUser()).isEqualTo("admin");
        assertThat(read.getParameters()).hasSize(2);
        // "new" matches "tpl-new" by substring.
        assertThat(clusterService.listParameterTemplates("new", Pageable.unpaged()).getContent()).hasSize(1);
        clusterService.deleteParameterTemplate(template.getId());
        assertCode(ErrorCodes.LOG_SERVICE_PARAMETER_TEMPLATE_NOT_FOUND,
                () -> clusterService.getParameterTemplate(template.getId()));
        // No template was left except this one, so a count of zero shows that deleting the
        // template also removed its items.
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM log_service_parameter_template_item",
                Integer.class)).isZero();
    }

    private String valueOf(String name) {
        // Reads through listClusterParameters and so sees the cached values; throws if the name is
        // absent.
        return clusterService.listClusterParameters(clusterId).stream().filter(p -> p.getName().equals(name))
                .findFirst().orElseThrow().getValue();
    }

    @Test
    @Order(3)
    void hiddenParameterNamesReloadOnEnvironmentChange() {
        String key = "logservice.cluster.parameter.hidden.names";
        try {
            // Setting the property to 'cluster_id' replaces the default hidden list: cluster_id
            // disappears and param_version shows up with its description.
            jdbcTemplate.update("UPDATE config_properties SET value = 'cluster_id' WHERE name = ?", key);
            propertyService.refreshAndPublish();
            List<LogServiceParameterInfo> shown = clusterService.listParameterMeta(null);
            assertThat(shown).extracting(LogServiceParameterInfo::getName)
                    .contains("param_version").doesNotContain("cluster_id");
            assertThat(shown).filteredOn(m -> m.getName().equals("param_version"))
                    .extracting(LogServiceParameterInfo::getDescription)
                    .containsExactly("Version of the cluster's parameter set.");
        } finally {
            // The finally resets the property to NULL and republishes, so later tests see the
            // default list even if an assertion above fails; the check below confirms the default
            // hides param_version again.
            jdbcTemplate.update("UPDATE config_properties SET value = NULL WHERE name = ?", key);
            propertyService.refreshAndPublish();
        }
        assertThat(clusterService.listParameterMeta(null)).extracting(LogServiceParameterInfo::getName)
                .contains("cluster_id").doesNotContain("param_version");
    }

    private static RotateLogServiceAkParam rotate(long credentialId) {
        RotateLogServiceAkParam param = new RotateLogServiceAkParam();
        param.setCredentialId(credentialId);
        return param;
    }

    @Test
    @Order(4)
    void rotateAccessKey() throws Exception {
        // Rotating to the credential already in use gives exactly one error item, SAME_AKSK.
        assertThat(clusterService.rotateAkPreCheck(clusterId, rotate(credentialId))
                .getCheckResults()).extracting(CommonCheckResult.CheckErrorItem::getErrorCode)
                .containsExactly(ErrorCodes.LOG_SERVICE_ROTATE_AK_SAME_AKSK.name());
        long otherEndpoint = credential("ak-2", "sk-2", "oss.other");
        // A key whose endpoint is oss.other instead of oss.local does not pass the pre-check.
        assertThat(clusterService.rotateAkPreCheck(clusterId, rotate(otherEndpoint))
                .getValid()).isFalse();
        long newKey = credential("ak-3", "sk-3", "oss.local");
        // the metadb holds the secret encrypted
        assertThat(jdbcTemplate.queryForObject("SELECT secret FROM profile_credential WHERE id = ?", String.class,
                newKey)).doesNotContain("sk-3");
        assertThat(clusterService.rotateAkPreCheck(clusterId, rotate(newKey)).getValid())
                .isTrue();

        // After the rotation the cluster points at the new credential, is RUNNING again, and the
        // agent URL carries ak-3/sk-3.
        succeed(() -> clusterService.rotateAk(clusterId, rotate(newKey)));
        assertThat(cluster().getCredentialId()).isEqualTo(newKey);
        assertThat(cluster().getStatus()).isEqualTo(LogServiceClusterStatus.RUNNING);
        assertThat(LogServiceRoutes.cluster(cluster().getInnerClusterId()).objectStoreUrl())
                .contains("access_id=ak-3&access_key=sk-3");
        // Status is forced to STOPPED inside the lambda so that the finally restores RUNNING
        // whether or not rotateAk throws; the exception still reaches assertCode after the finally
        // runs.
        assertCode(ErrorCodes.LOG_SERVICE_ROTATE_AK_CLUSTER_NOT_RUNNING, () -> {
            daoManager.updateLogServiceClusterStatus(clusterId, LogServiceClusterStatus.STOPPED);
            try {
                clusterService.rotateAk(clusterId, rotate(credentialId));
            } finally {
                daoManager.updateLogServiceClusterStatus(clusterId, LogServiceClusterStatus.RUNNING);
            }
        });
    }

    private static StartLogServiceServerParam start(List<Long> ids) {
        StartLogServiceServerParam param = new StartLogServiceServerParam();
        param.setServerIds(ids);
        return param;
    }

    private static StopLogServiceServerParam stop(List<Long> ids) {
        StopLogServiceServerParam param = new StopLogServiceServerParam();
        param.setServerIds(ids);
        return param;
    }

    private static RestartLogServiceServerParam restart(List<Long> ids) {
        RestartLogServiceServerParam param = new RestartLogServiceServerParam();
        param.setServerIds(ids);
        return param;
    }

    private static DeleteLogServiceServerParam delete(List<Long> ids) {
        DeleteLogServiceServerParam param = new DeleteLogServiceServerParam();
        param.setServerIds(ids);
        return param;
    }

    @Test
    @Order(5)
    void batchServerOperations() throws Exception {
        // Host 4 joins zone z1, which holds two servers until the delete below.
        Long h4 = hostIds.get(3);
        AddLogServiceServerParam.ZoneServerSpec spec = new AddLogServiceServerParam.ZoneServerSpec();
        spec.setZoneName("z1");
        spec.setServers(List.of(h4));
        AddLogServiceServerParam add = new AddLogServiceServerParam();
        add.setZones(List.of(spec));
        succeed(() -> serverService.batchAddServer(clusterId, add));
        LogServiceServerEntity added = daoManager.nullSafeGetServerByHostId(h4);
        assertThat(added.getStatus()).isEqualTo(LogServiceServerStatus.RUNNING);
        assertThat(cluster().getStatus()).isEqualTo(LogServiceClusterStatus.RUNNING);
        // the added host is reserved with the package its zone installs
        assertThat(serviceNamesOn(h4)).containsExactly(cluster().serviceName() + "#" + packageId);
        LogServiceRoutes.Cluster agentCluster = LogServiceRoutes.cluster(cluster().getInnerClusterId());
        assertThat(agentCluster.servers()).contains("127.0.0.24:8100");

        List<Long> ids = List.of(added.getId());
        // Starting a server that is already RUNNING is refused, and an id outside the cluster (-1)
        // is refused by stop.
        assertCode(ErrorCodes.LOG_SERVICE_SERVER_STATUS_NOT_ALLOWED,
                () -> serverService.batchStartServer(clusterId, start(ids)));
        assertCode(ErrorCodes.LOG_SERVICE_SERVER_NOT_IN_CLUSTER,
                () -> serverService.batchStopServer(clusterId, stop(List.of(-1L))));
        succeed(() -> serverService.batchStopServer(clusterId, stop(ids)));
        assertThat(daoManager.nullSafeGetServerById(added.getId()).getStatus()).isEqualTo(LogServiceServerStatus.STOPPED);
        // Once stopped, no "oblogservice" process is left on host 4.
        assertThat(hostOperationService.processExists(h4, "oblogservice")).isFalse();
        succeed(() -> serverService.batchStartServer(clusterId, start(ids)));
        long pid = pid(3);
        succeed(() -> serverService.batchRestartServer(clusterId, restart(ids)));
        assertThat(pid(3)).isNotEqualTo(pid);
        assertThat(daoManager.nullSafeGetServerById(added.getId()).getStatus()).isEqualTo(LogServiceServerStatus.RUNNING);

        succeed(() -> serverService.batchDeleteServer(clusterId, delete(ids)));
        assertThat(servers()).hasSize(3);
        assertThat(agentCluster.servers()).doesNotContain("127.0.0.24:8100");
        assertThat(serviceNamesOn(h4)).isEmpty();
        assertThat(agents.get(3).state().packages()).isEmpty();
        assertThat(cluster().getStatus()).isEqualTo(LogServiceClusterStatus.RUNNING);
    }

    @Test
    @Order(6)
    void stopStartAndRestartCluster() throws Exception {
        // Starting a RUNNING cluster is refused, and zones cannot be stopped one by one.
        assertCode(ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, () -> clusterService.startCluster(clusterId));
        assertCode(ErrorCodes.LOG_SERVICE_UNSUPPORTED_OPERATION, () -> zoneService.stopZone(clusterId, "z1"));
        // Stop leaves every server STOPPED with no process on the three hosts; a second stop is
        // refused.
        succeed(() -> clusterService.stopCluster(clusterId));
        assertThat(cluster().getStatus()).isEqualTo(LogServiceClusterStatus.STOPPED);
        assertThat(servers()).allMatch(s -> s.getStatus() == LogServiceServerStatus.STOPPED);
        assertThat(hostIds.subList(0, 3)).noneMatch(h -> hostOperationService.processExists(h, "oblogservice"));
        assertCode(ErrorCodes.LOG_SERVICE_OPS_NOT_ALLOWED, () -> clusterService.stopCluster(clusterId));

        succeed(() -> clusterService.startCluster(clusterId));
        assertThat(cluster().getStatus()).isEqualTo(LogServiceClusterStatus.RUNNING);
        assertThat(servers()).allMatch(s -> s.getStatus() == LogServiceServerStatus.RUNNING);

        long pid3 = pid(2);
        RestartLogServiceClusterParam rolling = new RestartLogServiceClusterParam();
        rolling.setZoneNames(List.of("z1", "z2"));
        // A rolling restart limited to z1 and z2 leaves z3's process untouched.
        TaskInstance rollingTask = clusterService.restartCluster(clusterId, rolling);
        succeed(() -> rollingTask);
        // one stop step per zone, one host each; z3 is left running
        assertThat(stopBranches(rollingTask)).containsExactly(1L, 1L);
        assertThat(pid(2)).isEqualTo(pid3);

        RestartLogServiceClusterParam direct = new RestartLogServiceClusterParam();
        // DIRECT mode stops all three servers in one step with three branches, so z3's pid changes
        // this time.
        direct.setRestartMode(RestartMode.DIRECT);
        TaskInstance directTask = clusterService.restartCluster(clusterId, direct);
        succeed(() -> directTask);
        assertThat(stopBranches(directTask)).containsExactly(3L);
        assertThat(pid(2)).isNotEqualTo(pid3);
        assertThat(cluster().getStatus()).isEqualTo(LogServiceClusterStatus.RUNNING);
        RestartLogServiceClusterParam unknownZone = new RestartLogServiceClusterParam();
        unknownZone.setZoneNames(List.of("z9"));
        // An unknown zone name is refused before any task is made.
        assertCode(ErrorCodes.LOG_SERVICE_ZONE_NOT_FOUND, () -> clusterService.restartCluster(clusterId, unknownZone));
    }

    /** Number of branches of each "stop" step of the task, in step order. */
    private List<Long> stopBranches(TaskInstance task) {
        // Groups the subtasks named "Stop log service server" by seq into a TreeMap, so the counts
        // come out in ascending seq. A count above one means several subtasks share one step: one
        // branch per server stopped together.
        return subtaskRepository.findByTaskInstanceIdOrderById(task.getId()).stream()
                .filter(s -> s.getName().equals("Stop log service server"))
                .collect(Collectors.groupingBy(SubtaskInstance::getSeq, TreeMap::new,
                        Collectors.counting()))
                .values().stream().toList();
    }

    @Test
    @Order(7)
    void stateSyncAndAlarmTargets() {
        // With every process killed, two syncs leave the cluster RUNNING and the third marks it
        // UNAVAILABLE.
        hostIds.subList(0, 3).forEach(h -> hostOperationService.forceStopProcessByName(h, "oblogservice"));
        syncService.syncLogServiceCluster(clusterId);
        syncService.syncLogServiceCluster(clusterId);
        assertThat(cluster().getStatus()).isEqualTo(LogServiceClusterStatus.RUNNING);
        syncService.syncLogServiceCluster(clusterId);
        assertThat(cluster().getStatus()).isEqualTo(LogServiceClusterStatus.UNAVAILABLE);

        LogServiceClusterEntity entity = cluster();
        // Servers are started directly, not through a task; a single sync is then enough to report
        // RUNNING again.
        servers().forEach(s -> logServiceHostOperationService.startLogServiceServer(s, entity));
        syncService.syncLogServiceCluster(clusterId);
        assertThat(cluster().getStatus()).isEqualTo(LogServiceClusterStatus.RUNNING);

        // String.valueOf lets the app type be compared as text whether it is an enum or null.
        List<AlarmTarget> targets = alarmTargetService.listAlarmTargets().stream()
                .filter(t -> "LOG_SERVICE".equals(String.valueOf(t.getAppType()))).toList();
        // Two LOG_SERVICE targets exist, both include this cluster, and at least one lists all
        // three hosts.
        assertThat(targets).hasSize(2);
        assertThat(targets).allMatch(t -> t.getIncludeTargets().stream()
                .anyMatch(i -> clusterId == i.getCluster().getClusterId()));
        assertThat(targets).anyMatch(t -> t.getIncludeTargets().stream()
                .anyMatch(i -> i.getHosts() != null && i.getHosts().size() == 3));
    }

    @Test
    @Order(8)
    void deleteCluster() throws Exception {
        // An ob_cluster row bound to this log service cluster blocks the delete; the finally
        // removes the row even if the assertion fails.
        jdbcTemplate.update("INSERT INTO ob_cluster (name, ob_cluster_id, status, log_service_cluster_id) "
                + "VALUES ('ls-bound', 1, 'RUNNING', ?)", clusterId);
        try {
            assertCode(ErrorCodes.LOG_SERVICE_STILL_ASSOCIATED_WITH_OB_CLUSTER,
                    () -> clusterService.deleteCluster(clusterId, new DeleteLogServiceClusterParam()));
        } finally {
            jdbcTemplate.update("DELETE FROM ob_cluster WHERE name = 'ls-bound'");
        }

        // with one agent down the delete fails and the cluster goes back to RUNNING
        int port = agents.get(2).port();
        agents.get(2).close();
        assertThat(await(clusterService.deleteCluster(clusterId, new DeleteLogServiceClusterParam())).getState())
                .isEqualTo(TaskState.FAILED);
        // The failed delete puts the cluster back to RUNNING instead of leaving it in a deleting
        // state.
        assertThat(cluster().getStatus()).isEqualTo(LogServiceClusterStatus.RUNNING);
        agents.set(2, new AgentStandIn(IPS[2], port));

        succeed(() -> clusterService.deleteCluster(clusterId, new DeleteLogServiceClusterParam()));
        assertThat(daoManager.findCluster(clusterId)).isEmpty();
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM log_service_server", Integer.class)).isZero();
        assertThat(hostIds.subList(0, 3)).allMatch(h -> serviceNamesOn(h).isEmpty());
        assertThat(agents.get(0).state().packages()).isEmpty();
        assertThat(agents.get(0).state().processes()).isEmpty();
    }
}
