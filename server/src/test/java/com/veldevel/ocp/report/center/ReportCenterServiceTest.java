package com.veldevel.ocp.report.center;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.OcpApplication;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportCenterDetailRepository;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportCenterSummaryRepository;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportStatus;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportType;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceOverviewRepository;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.report.center.model.ReportCenterField;
import com.veldevel.ocp.report.center.model.ReportCenterSummary;
import com.veldevel.ocp.report.center.model.ReportContent;
import com.veldevel.ocp.report.center.model.ReportTarget;
import com.veldevel.ocp.report.center.model.ReportTargetInstance;
import com.veldevel.ocp.report.center.model.ReportTargetInstance.ReportTargetArbitration;
import com.veldevel.ocp.report.center.model.ReportTargetInstance.ReportTargetCluster;
import com.veldevel.ocp.report.center.model.ReportTargetInstance.ReportTargetHost;
import com.veldevel.ocp.report.center.model.ReportTargetInstance.ReportTargetTenant;
import com.veldevel.ocp.report.center.params.CreateReportParam;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.dataclean.TableCleaner;
import com.veldevel.stubs.agent.AgentStandIn;
import com.veldevel.stubs.binlog.BinlogServiceStandIn;

import java.net.ServerSocket;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Report center over the metadb, the task engine, the cluster stand-in (this MariaDB) and the host agent
 * stand-in on 127.0.0.4.
 */
@SpringBootTest(classes = OcpApplication.class)
class ReportCenterServiceTest {

    /**
     * Every seeded name and report name starts with this prefix, and cleanUp deletes by LIKE on
     * it, so other rows in the shared database are left alone.
     */
    private static final String PREFIX = "report_test_";

    private static AgentStandIn agent;

    @Autowired
    private ReportCenterService reportCenterService;
    @Autowired
    private ReportCenterSummaryRepository summaryRepository;
    @Autowired
    private ReportCenterDetailRepository detailRepository;
    @Autowired
    private TaskInstanceOverviewRepository taskRepository;
    @Autowired
    private AuthenticationFacade authenticationFacade;
    @Autowired
    private TableCleaner tableCleaner;
    @Autowired
    private JdbcTemplate jdbc;
    /**
     * Replaces the real credential service in the context. setUp stubs it for every test, and the
     * failure test overrides that stub.
     */
    @MockitoBean
    private CredentialService credentialService;

    /**
     * Maps each report type to the id of the row seeded for it; param() reads from it, and cleanUp
     * clears it.
     */
    private final Map<ReportType, Long> ids = new EnumMap<>(ReportType.class);
    /**
     * Kept apart from the map because a TENANT report also needs the id of the tenant's cluster.
     */
    private Long clusterId;

    @BeforeAll
    static void startAgent() throws Exception {
        // Binding port 0 lets the OS choose a free port; the socket is closed again so the agent
        // can bind that same port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        agent = new AgentStandIn("127.0.0.4", port);
        // The install path and run user given here match the installPath and runUser in the
        // binlog_cluster row seeded in setUp.
        BinlogServiceStandIn.join("report-test", agent.state(), "/home/admin/oblogproxy");
        agent.state().startProcess(BinlogServiceStandIn.SERVER_PROCESS, "bin/logproxy", "admin",
                List.of(BinlogServiceStandIn.port()));
        BinlogServiceStandIn.ensureEndpoint(agent.state());
    }

    @AfterAll
    static void stopAgent() {
        // Undoes the join from startAgent before the agent itself is closed.
        BinlogServiceStandIn.leave(agent.state());
        agent.close();
    }

    @BeforeEach
    void setUp() {
        // Cleaning first clears rows an aborted run may have left behind. Otherwise id() would
        // find two rows with one name, and queryForObject would throw.
        cleanUp();
        when(credentialService.getCredential(any())).thenReturn(Credential.builder()
                .obJdbcSecret(ObJdbcSecret.builder().username("ocp").password("ocp").build()).build());
        jdbc.update("INSERT INTO ob_cluster (name, ob_cluster_id, type, status, ob_version, credential_id) "
                + "VALUES (?, 990201, 'PRIMARY', 'RUNNING', '4.2.1.0', 1)", PREFIX + "c");
        clusterId = id("ob_cluster", PREFIX + "c");
        ids.put(ReportType.CLUSTER, clusterId);
        jdbc.update("INSERT INTO ob_server (cluster_id, ip, port, sql_port, with_rootserver) "
                + "VALUES (?, '127.0.0.1', 2882, 3306, 1)", clusterId);
        jdbc.update("INSERT INTO ob_tenant (cluster_id, ob_tenant_id, name, mode, status) "
                + "VALUES (?, 990202, ?, 'MYSQL', 'NORMAL')", clusterId, PREFIX + "t");
        ids.put(ReportType.TENANT, id("ob_tenant", PREFIX + "t"));
        jdbc.update("INSERT INTO compute_host (name, inner_ip_address, agent_port, architecture) "
                + "VALUES (?, '127.0.0.4', ?, 'x86_64')", PREFIX + "h", agent.port());
        ids.put(ReportType.HOST, id("compute_host", PREFIX + "h"));
        jdbc.update("INSERT INTO obproxy_cluster (name, work_mode, status) VALUES (?, 'CONFIG_URL', 'RUNNING')",
                PREFIX + "p");
        ids.put(ReportType.OBPROXY, id("obproxy_cluster", PREFIX + "p"));
        // binlog views list every cluster; servers left behind on deleted hosts can't be shown
        jdbc.update("DELETE FROM binlog_server WHERE host_id NOT IN (SELECT id FROM compute_host)");
        jdbc.update("INSERT INTO binlog_cluster (name, version, status, install_attributes) VALUES "
                + "(?, '4.0.1', 'RUNNING', '{\"installPath\":\"/home/admin/oblogproxy\",\"runUser\":\"admin\"}')",
                PREFIX + "b");
        ids.put(ReportType.BINLOG, id("binlog_cluster", PREFIX + "b"));
        jdbc.update("INSERT INTO binlog_server (cluster_id, host_id, ip, port, status) VALUES (?, ?, '127.0.0.4', ?, "
                + "'RUNNING')", ids.get(ReportType.BINLOG), ids.get(ReportType.HOST), BinlogServiceStandIn.port());
        jdbc.update("INSERT INTO arbitration_service (name, svr_ip, svr_port, version, status) "
                + "VALUES (?, '127.0.0.99', 2882, '4.2.1', 'RUNNING')", PREFIX + "a");
        ids.put(ReportType.ARBITRATION, id("arbitration_service", PREFIX + "a"));
    }

    /**
     * The table name is concatenated into the SQL and is only ever one of the fixed names above.
     * queryForObject throws unless exactly one row matches.
     */
    private Long id(String table, String name) {
        return jdbc.queryForObject("SELECT id FROM " + table + " WHERE name = ?", Long.class, name);
    }

    /**
     * Also called at the start of setUp.
     */
    @AfterEach
    void cleanUp() {
        // Detail rows go first because they are found through a join on their summary. In the same
        // way, ob_server and binlog_server rows are deleted before the cluster rows that the joins
        // need.
        jdbc.update("DELETE d FROM report_center_detail d JOIN report_center_summary s ON s.id = d.report_id "
                + "WHERE s.report_name LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM report_center_summary WHERE report_name LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM ob_tenant WHERE name LIKE ?", PREFIX + "%");
        jdbc.update("DELETE s FROM ob_server s JOIN ob_cluster c ON c.id = s.cluster_id WHERE c.name LIKE ?",
                PREFIX + "%");
        jdbc.update("DELETE FROM ob_cluster WHERE name LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM compute_host WHERE name LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM obproxy_cluster WHERE name LIKE ?", PREFIX + "%");
        jdbc.update("DELETE s FROM binlog_server s JOIN binlog_cluster c ON c.id = s.cluster_id WHERE c.name LIKE ?",
                PREFIX + "%");
        jdbc.update("DELETE FROM binlog_cluster WHERE name LIKE ?", PREFIX + "%");
        jdbc.update("DELETE FROM arbitration_service WHERE name LIKE ?", PREFIX + "%");
        ids.clear();
    }

    /**
     * HOST and ARBITRATION targets carry their own id. TENANT carries the cluster plus a
     * one-tenant list. CLUSTER, OBPROXY and BINLOG all put their own id in the cluster slot.
     */
    private CreateReportParam param(ReportType type) {
        Long id = ids.get(type);
        ReportTargetInstance instance = new ReportTargetInstance();
        switch (type) {
            case HOST -> instance.setHost(ReportTargetHost.builder().hostId(id).build());
            case ARBITRATION -> instance.setArbitration(ReportTargetArbitration.builder().id(id).build());
            case TENANT -> {
                instance.setCluster(ReportTargetCluster.builder().clusterId(clusterId).build());
                instance.setTenants(List.of(ReportTargetTenant.builder().tenantId(id).build()));
            }
            default -> instance.setCluster(ReportTargetCluster.builder().clusterId(id).build());
        }
        ReportTarget target = new ReportTarget();
        target.setIncludeTargets(List.of(instance));
        // The report name is PREFIX plus the type, for example report_test_HOST, so cleanUp
        // removes it.
        return CreateReportParam.builder().reportName(PREFIX + type).reportType(type)
                .reportTargets(List.of(target)).build();
    }

    /**
     * Reads the keys the field catalogue allows for a report type at one level: 1 for the main
     * row, 2 for segment rows.
     */
    private Set<String> keys(ReportType type, int level) {
        return Set.copyOf(jdbc.queryForList("SELECT `key` FROM report_center_field WHERE report_type = ? "
                + "AND report_level = ?", String.class, type.name(), level));
    }

    /**
     * Polls up to 300 times, 100 ms apart, for about 30 s in all. On timeout it returns RUNNING,
     * so the caller's assertion fails instead of hanging. orElseThrow fails at once if the task
     * row is missing.
     */
    private TaskState awaitTask(Long taskId) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            TaskState state = taskRepository.findById(taskId).orElseThrow().getState();
            if (state.isTerminateState()) {
                return state;
            }
            Thread.sleep(100);
        }
        return TaskState.RUNNING;
    }

    /**
     * Runs once for each ReportType constant, each using the row seeded for that type.
     */
    @ParameterizedTest
    @EnumSource(ReportType.class)
    void createReportBuildsTheDetailAndSucceeds(ReportType type) throws Exception {
        // createReport returns at once in CREATING; the report is built by the task that
        // summary.getTaskId() names.
        ReportCenterSummary summary = reportCenterService.createReport(param(type));
        assertEquals(ReportStatus.CREATING, summary.getStatus());

        assertEquals(TaskState.SUCCESSFUL, awaitTask(summary.getTaskId()));
        // Unlike the failure test, this checks SUCCESSFUL without calling syncReportStatus first.
        assertEquals(ReportStatus.SUCCESSFUL, summaryRepository.findById(summary.getId()).orElseThrow().getStatus());
        ReportContent content = JsonUtils.fromJson(detailRepository.findByReportId(summary.getId()).orElseThrow()
                .getContent(), ReportContent.class);
        // One target gives exactly one level-one row.
        assertEquals(1, content.getDetails().size());
        // every emitted key is in the catalogue, at the level of its row
        assertTrue(keys(type, 1).containsAll(content.getDetails().get(0).keySet()));
        content.getSegmentDetails().forEach(row -> assertTrue(keys(type, 2).containsAll(row.keySet()), row::toString));
        // For each type, names the detail key that holds the target's name and the value seeded
        // for it. An arbitration service is identified by its IP rather than a name.
        Map<ReportType, List<String>> nameOf = Map.of(ReportType.CLUSTER, List.of("cluster_name", PREFIX + "c"),
                ReportType.TENANT, List.of("tenant_name", PREFIX + "t"), ReportType.HOST, List.of("host_name", PREFIX + "h"),
                ReportType.OBPROXY, List.of("obproxy_cluster_name", PREFIX + "p"),
                ReportType.BINLOG, List.of("name", PREFIX + "b"), ReportType.ARBITRATION, List.of("ip", "127.0.0.99"));
        assertEquals(nameOf.get(type).get(1), content.getDetails().get(0).get(nameOf.get(type).get(0)));
    }

    @Test
    void failedReportEndsFailedWithoutDetail() throws Exception {
        // Overrides the setUp stub so any credential lookup throws and the report task fails.
        when(credentialService.getCredential(any())).thenThrow(new IllegalStateException("no credential"));
        ReportCenterSummary summary = reportCenterService.createReport(param(ReportType.CLUSTER));

        assertEquals(TaskState.FAILED, awaitTask(summary.getTaskId()));
        // The test calls sync after the task fails and only then expects the summary to read
        // FAILED.
        reportCenterService.syncReportStatus();
        assertEquals(ReportStatus.FAILED, summaryRepository.findById(summary.getId()).orElseThrow().getStatus());
        assertTrue(detailRepository.findByReportId(summary.getId()).isEmpty());
    }

    /**
     * Writes a summary straight to the table, owned by the current user so ownership checks pass.
     * targets is raw JSON or null, and taskId may be null.
     */
    private long insertSummary(String name, ReportType type, ReportStatus status, String targets, Long taskId) {
        jdbc.update("INSERT INTO report_center_summary (user_id, report_name, report_type, report_targets, status, "
                + "task_id) VALUES (?, ?, ?, ?, ?, ?)", authenticationFacade.currentUserId(), PREFIX + name,
                type.name(), targets, status.name(), taskId);
        return jdbc.queryForObject("SELECT id FROM report_center_summary WHERE report_name = ?", Long.class,
                PREFIX + name);
    }

    /**
     * Takes MAX(id) as the id of the row just inserted.
     */
    private long insertTask(TaskState state) {
        jdbc.update("INSERT INTO task_instance (name, state) VALUES ('report test', ?)", state.name());
        return jdbc.queryForObject("SELECT MAX(id) FROM task_instance", Long.class);
    }

    @Test
    void listReportsFiltersByNameAndTypeAndParsesTargets() {
        insertSummary("list_host", ReportType.HOST, ReportStatus.SUCCESSFUL,
                "[{\"includeTargets\":[{\"host\":{\"hostId\":7,\"hostIp\":\"127.0.0.7\"}}]}]", null);
        insertSummary("list_cluster", ReportType.CLUSTER, ReportStatus.SUCCESSFUL, null, null);

        // The name filter PREFIX + "list" matches both seeded summaries; the HOST type filter
        // narrows the result to one.
        Page<ReportCenterSummary> hosts = reportCenterService.queryReports(PREFIX + "list",
                List.of(ReportType.HOST), PageRequest.of(0, 10));
        assertEquals(1, hosts.getTotalElements());
        // The stored targets JSON comes back parsed into objects, down to hostId 7.
        assertEquals(7L, hosts.getContent().get(0).getReportTargets().get(0).getIncludeTargets().get(0).getHost()
                .getHostId());
        // a summary without targets lists with an empty target list
        Page<ReportCenterSummary> all = reportCenterService.queryReports(PREFIX + "list", null, PageRequest.of(0, 1));
        // With a page size of 1, the total still counts both summaries while the page holds only
        // one.
        assertEquals(2, all.getTotalElements());
        assertEquals(1, all.getContent().size());
        assertTrue(reportCenterService.queryReports(PREFIX + "list_cluster", null, PageRequest.of(0, 10))
                .getContent().get(0).getReportTargets().isEmpty());
    }

    @Test
    void deleteIsRefusedWhileTheFlowRuns() {
        long taskId = insertTask(TaskState.RUNNING);
        // The summary says CREATING and its task is RUNNING; a detail row exists so the later
        // delete can be seen to remove it.
        long reportId = insertSummary("delete", ReportType.HOST, ReportStatus.CREATING, "[]", taskId);
        jdbc.update("INSERT INTO report_center_detail (report_id, content) VALUES (?, '{}')", reportId);

        OcpException e = assertThrows(OcpException.class, () -> reportCenterService.deleteReport(reportId));
        assertEquals(ErrorCodes.REPORT_CENTER_REPORT_IS_CREATING, e.getErrorCode());

        // The summary row is still CREATING in the table, yet once the task is FAILED the delete
        // goes through and removes both summary and detail.
        jdbc.update("UPDATE task_instance SET state = 'FAILED' WHERE id = ?", taskId);
        reportCenterService.deleteReport(reportId);
        assertTrue(summaryRepository.findById(reportId).isEmpty());
        assertTrue(detailRepository.findByReportId(reportId).isEmpty());
    }

    @Test
    void reportOfAnotherUserIsNotFound() {
        long reportId = insertSummary("foreign", ReportType.HOST, ReportStatus.SUCCESSFUL, "[]", null);
        // Adding 1000 to user_id gives the report an owner other than the current user.
        jdbc.update("UPDATE report_center_summary SET user_id = user_id + 1000 WHERE id = ?", reportId);

        OcpException e = assertThrows(OcpException.class, () -> reportCenterService.downloadReport(reportId));
        assertEquals(ErrorCodes.REPORT_CENTER_REPORT_NOT_FOUND, e.getErrorCode());
        e = assertThrows(OcpException.class, () -> reportCenterService.deleteReport(reportId));
        assertEquals(ErrorCodes.REPORT_CENTER_REPORT_NOT_FOUND, e.getErrorCode());
        // The refused delete left the row in place.
        assertTrue(summaryRepository.findById(reportId).isPresent());
    }

    @Test
    void downloadWritesLevelOneAndLevelTwoSheets() throws Exception {
        long reportId = insertSummary("download", ReportType.CLUSTER, ReportStatus.SUCCESSFUL, "[]", null);
        // One level-one row and two level-two rows, matching the two sheets checked below.
        ReportContent content = new ReportContent(
                List.of(Map.of("ob_cluster_id", 1, "cluster_name", "c1")),
                List.of(Map.of("cluster_name", "c1", "ip", "127.0.0.1"), Map.of("cluster_name", "c1", "ip", "127.0.0.2")));
        jdbc.update("INSERT INTO report_center_detail (report_id, content) VALUES (?, ?)", reportId,
                JsonUtils.toJsonString(content));

        Resource resource = reportCenterService.downloadReport(reportId);
        assertEquals(PREFIX + "download", resource.getFilename());
        try (XSSFWorkbook workbook = new XSSFWorkbook(resource.getInputStream())) {
            assertEquals(2, workbook.getNumberOfSheets());
            Sheet sheet1 = workbook.getSheet("sheet1");
            // The header has 21 cells, one per catalogue field for a level-one CLUSTER row, even
            // though the content has only two keys. A field with no value is written as "-", as
            // cell 2 shows.
            assertEquals(21, sheet1.getRow(0).getLastCellNum());
            assertEquals("OB cluster ID", sheet1.getRow(0).getCell(0).getStringCellValue());
            Row row = sheet1.getRow(1);
            // The numeric id 1 is written as a string cell.
            assertEquals("1", row.getCell(0).getStringCellValue());
            assertEquals("c1", row.getCell(1).getStringCellValue());
            assertEquals("-", row.getCell(2).getStringCellValue());
            Sheet sheet2 = workbook.getSheet("sheet2");
            assertEquals(8, sheet2.getRow(0).getLastCellNum());
            // getLastRowNum is zero-based, so 2 means a header plus two data rows; row 2 holds the
            // second IP.
            assertEquals(2, sheet2.getLastRowNum());
            assertEquals("127.0.0.2", sheet2.getRow(2).getCell(2).getStringCellValue());
        }
    }

    @Test
    void fieldCatalogueListsLevelOneFieldsWithLocalizedNames() {
        // The locale is thread-bound, so it is reset in finally to keep English names from leaking
        // into other tests on this thread.
        LocaleContextHolder.setLocale(Locale.ENGLISH);
        try {
            List<ReportCenterField> fields = reportCenterService.queryTargetFields(ReportType.OBPROXY);
            // List equality also checks that the fields come back in catalogue order.
            assertEquals(List.of("obproxy_cluster_name", "work_mode", "tag", "ob_link", "address", "version",
                    "create_time", "status"), fields.stream().map(ReportCenterField::getKey).collect(Collectors.toList()));
            assertEquals("OBProxy cluster name", fields.get(0).getName());
            // A name still starting with the message-key prefix would mean the localized text was
            // not found.
            fields.forEach(f -> assertFalse(f.getName().startsWith("report.center.field."), f.getName()));
        } finally {
            LocaleContextHolder.resetLocaleContext();
        }
    }

    @Test
    void syncReportStatusFollowsTheTask() {
        // Three summaries with tasks in different states: CREATING with FAILED, FAILED with
        // SUCCESSFUL, and CREATING with RUNNING.
        long creatingFailed = insertSummary("sync1", ReportType.HOST, ReportStatus.CREATING, "[]",
                insertTask(TaskState.FAILED));
        long failedSucceeded = insertSummary("sync2", ReportType.HOST, ReportStatus.FAILED, "[]",
                insertTask(TaskState.SUCCESSFUL));
        long creatingRunning = insertSummary("sync3", ReportType.HOST, ReportStatus.CREATING, "[]",
                insertTask(TaskState.RUNNING));

        reportCenterService.syncReportStatus();

        assertEquals(ReportStatus.FAILED, summaryRepository.findById(creatingFailed).orElseThrow().getStatus());
        // The summary follows its task even out of FAILED, and a running task leaves CREATING
        // unchanged.
        assertEquals(ReportStatus.SUCCESSFUL, summaryRepository.findById(failedSucceeded).orElseThrow().getStatus());
        assertEquals(ReportStatus.CREATING, summaryRepository.findById(creatingRunning).orElseThrow().getStatus());
    }

    @Test
    void retentionCleaningRemovesOldSummariesAndTheirDetails() {
        long old = insertSummary("old", ReportType.HOST, ReportStatus.SUCCESSFUL, "[]", null);
        long fresh = insertSummary("fresh", ReportType.HOST, ReportStatus.SUCCESSFUL, "[]", null);
        // Only the old summary is backdated, by 40 days; the fresh one keeps the insert time.
        jdbc.update("UPDATE report_center_summary SET create_time = NOW() - INTERVAL 40 DAY WHERE id = ?", old);
        jdbc.update("INSERT INTO report_center_detail (report_id, content) VALUES (?, '{}'), (?, '{}')", old, fresh);

        // Runs the general table cleaner; the test expects it to remove the old summary and its
        // detail row too.
        tableCleaner.clean();

        assertTrue(summaryRepository.findById(old).isEmpty());
        assertTrue(detailRepository.findByReportId(old).isEmpty());
        assertNotEquals(null, summaryRepository.findById(fresh).orElse(null));
        assertTrue(detailRepository.findByReportId(fresh).isPresent());
    }
}
