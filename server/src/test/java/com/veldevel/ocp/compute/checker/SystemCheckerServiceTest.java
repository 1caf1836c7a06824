/*
 * Drives the host system checker end to end against an AgentStandIn. Each test registers a host
 * row pointing at a new agent on a free port, starts check, repair or check-and-repair tasks,
 * polls the task table until the task ends, then reads the stored status row and the reports. The
 * asserted counts follow the agent's default machine state, which the repair test alters before
 * checking. Task state and check outcome are separate: a task can end SUCCESSFUL while the status
 * row records a failure. Setup and teardown share hostId, and status rows are deleted before the
 * host row.
 */
package com.veldevel.ocp.compute.checker;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.compute.checker.entity.SystemCheckerStatusEntity;
import com.veldevel.ocp.compute.checker.enums.ProductType;
import com.veldevel.ocp.compute.checker.internal.helper.SystemCheckerHelperImpl;
import com.veldevel.ocp.compute.checker.internal.model.ItemRepairPlan;
import com.veldevel.ocp.compute.checker.internal.repair.methods.RepairKernelParams;
import com.veldevel.ocp.compute.checker.model.CheckSystemInfoReport;
import com.veldevel.ocp.compute.checker.model.RepairSystemInfoReport;
import com.veldevel.ocp.compute.checker.model.RiskyItem;
import com.veldevel.ocp.compute.checker.model.StatusInfo;
import com.veldevel.ocp.compute.checker.repo.SystemCheckerStatusRepository;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.OcpApplication;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceOverviewRepository;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.stubs.agent.AgentStandIn;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Check, repair and report on a host whose agent is the stand-in on 127.0.0.31 (a fresh machine per test:
 * kernel defaults, swap on, THP always, SELinux enforcing, firewalld running, no libaio, no user admin).
 */
@SpringBootTest(classes = OcpApplication.class)
class SystemCheckerServiceTest {

    @Autowired
    private SystemCheckerService systemCheckerService;
    @Autowired
    private SystemCheckerHelperImpl systemCheckerHelper;
    @Autowired
    private SystemCheckerStatusRepository statusRepository;
    @Autowired
    private TaskInstanceOverviewRepository taskRepository;
    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Created anew for each test, so changes to its state never carry into the next test.
     */
    private AgentStandIn agent;
    private long hostId;

    @BeforeEach
    void setUp() throws Exception {
        int port;
        // Port 0 lets the OS choose a free port; the socket is closed at once so the agent can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        agent = new AgentStandIn("127.0.0.31", port);
        jdbcTemplate.update("INSERT INTO compute_host (name, inner_ip_address, agent_port, architecture) "
                + "VALUES ('checker-host', '127.0.0.31', ?, 'x86_64')", agent.port());
        // The new host's id is read back as the highest id, which assumes no other host row was
        // inserted meanwhile.
        hostId = jdbcTemplate.queryForObject("SELECT MAX(id) FROM compute_host", Long.class);
    }

    @AfterEach
    void tearDown() {
        agent.close();
        // Status rows belong to the host, so they are removed first.
        jdbcTemplate.update("DELETE FROM compute_system_checker_status WHERE host_id = ?", hostId);
        jdbcTemplate.update("DELETE FROM compute_host WHERE id = ?", hostId);
    }

    @Test
    void checkHostThenReportStatusAndIgnore() {
        // A null entity stands for a host with no status row yet and is reported as UNINITIALIZED
        // rather than failing.
        assertThat(systemCheckerService.getStatusByHostId(null).getStatus()).isEqualTo("UNINITIALIZED");

        TaskInstance task = systemCheckerService.checkSystemInfo(hostId,
                List.of(ProductType.OCEANBASE, ProductType.OB_PROXY, ProductType.BINLOG));
        assertThat(await(task)).isEqualTo(TaskState.SUCCESSFUL);

        SystemCheckerStatusEntity status = statusRepository.findByHostId(hostId).orElseThrow();
        assertThat(status.getStatus()).isEqualTo("CHECKED_AND_RISKY");
        StatusInfo info = systemCheckerService.getStatusByHostId(status);
        assertThat(info.getTaskId()).isEqualTo(task.getId());
        // cluster product: 10 of 12 items risky (clock source tsc and 8 CPUs pass); OBProxy: all 4; Binlog skipped
        assertThat(info.getRiskyCount()).isEqualTo(14);
        assertThat(info.getProductTypes()).containsExactly("OceanBase", "OBProxy", "Binlog");

        CheckSystemInfoReport report = systemCheckerService.getCheckSystemInfoReport(hostId);
        // 12 cluster items plus 4 proxy items give 16; the skipped product adds none.
        assertThat(report.getTotalCheckedCount()).isEqualTo(16);
        // The per-product risky counts add up to 10 + 4, although three of these items are shared
        // and appear only once in the list below.
        assertThat(report.getRiskyCount()).isEqualTo(14);
        // items shared by both products are listed once
        assertThat(report.getRiskyItems()).hasSize(11);
        RiskyItem swappiness = report.getRiskyItems().stream()
                .filter(i -> i.getCheckItem().equals("Kernel parameter vm.swappiness")).findFirst().orElseThrow();
        // The agent starts with swappiness 60; the repair description names the target 0, which
        // the repair test later reads back from the agent.
        assertThat(swappiness.getCurrentConfig()).isEqualTo("60");
        assertThat(swappiness.isRepairable()).isTrue();
        assertThat(swappiness.getRepairDescription()).isEqualTo("Set vm.swappiness to 0");

        // never repaired: an empty repair report
        RepairSystemInfoReport repairReport = systemCheckerService.getRepairSystemInfoReport(hostId);
        assertThat(repairReport.getRiskyCount()).isZero();
        assertThat(repairReport.getRiskyItems()).isEmpty();

        // The unknown id -1 is left out of the map instead of raising an error.
        Map<Long, SystemCheckerStatusEntity> statuses = systemCheckerService.getSystemCheckerStatus(
                List.of(hostId, -1L));
        assertThat(statuses).containsOnlyKeys(hostId);

        // Ignoring sets both status and stage to IGNORED.
        assertThat(systemCheckerService.ignoreSystemChecker(hostId)).isTrue();
        status = statusRepository.findByHostId(hostId).orElseThrow();
        assertThat(status.getStatus()).isEqualTo("IGNORED");
        assertThat(status.getStage()).isEqualTo("IGNORED");
    }

    @Test
    void checkFailsWhenTheAgentIsDown() {
        // Closing the agent before the task starts makes every remote call fail.
        agent.close();
        TaskInstance task = systemCheckerService.checkSystemInfo(hostId, List.of(ProductType.OCEANBASE));
        // The task itself still ends SUCCESSFUL; the failure shows only in the status row as
        // CHECK_FAILED.
        assertThat(await(task)).isEqualTo(TaskState.SUCCESSFUL);
        assertThat(statusRepository.findByHostId(hostId).orElseThrow().getStatus()).isEqualTo("CHECK_FAILED");
    }

    @Test
    void repairHostOneStepPerRepairableItem() {
        // Two CPUs and an hpet clock source make those two items risky as well, so all 12 cluster
        // items are risky and 11 of them are repairable.
        agent.state().system().put("cpuCount", "2");
        agent.state().system().put("clockSource", "hpet");
        assertThat(await(systemCheckerService.checkSystemInfo(hostId, List.of(ProductType.OCEANBASE))))
                .isEqualTo(TaskState.SUCCESSFUL);

        TaskInstance repair = systemCheckerService.repairSystem(hostId);
        assertThat(await(repair)).isEqualTo(TaskState.SUCCESSFUL);
        // Subtasks are counted in the table to show one step per repairable item.
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM subtask_instance WHERE task_instance_id = ?",
                Integer.class, repair.getId())).isEqualTo(13); // before + 11 repairable items + after

        // Facts are read back from the agent after the repair to confirm each change reached the
        // host.
        Map<String, String> facts = remoteExecutorFactory.createAgentExecutor(hostId).getSystemFacts(List.of(
                "kernel_param:vm.swappiness", "kernel_param:vm.max_map_count", "kernel_param:fs.aio-max-nr",
                "limit:admin:nofile", "system:swap", "system:thp", "system:selinux", "service:firewalld",
                "package:libaio", "user:admin", "system:clockSource"));
        // containsExactly on a map also checks entry order, so the facts must come back in the
        // order the keys were requested.
        assertThat(facts).containsExactly(Map.entry("kernel_param:vm.swappiness", "0"),
                Map.entry("kernel_param:vm.max_map_count", "655360"),
                Map.entry("kernel_param:fs.aio-max-nr", "1048576"), Map.entry("limit:admin:nofile", "655350"),
                Map.entry("system:swap", "off"), Map.entry("system:thp", "never"),
                Map.entry("system:selinux", "disabled"), Map.entry("service:firewalld", "inactive"),
                Map.entry("package:libaio", "installed"), Map.entry("user:admin", "present"),
                Map.entry("system:clockSource", "tsc"));

        // the CPU count cannot be repaired, so the host stays risky
        SystemCheckerStatusEntity status = statusRepository.findByHostId(hostId).orElseThrow();
        assertThat(status.getStatus()).isEqualTo("REPAIRED_AND_RISKY");
        assertThat(status.getStage()).isEqualTo("REPAIR");
        StatusInfo info = systemCheckerService.getStatusByHostId(status);
        // After a repair, the status info links the repair task instead of the check task.
        assertThat(info.getTaskId()).isEqualTo(repair.getId());
        assertThat(info.getRiskyCount()).isEqualTo(1);
        RepairSystemInfoReport report = systemCheckerService.getRepairSystemInfoReport(hostId);
        // The repair report lists only the items still risky after repair.
        assertThat(report.getRiskyCount()).isEqualTo(1);
        assertThat(report.getRiskyItems()).singleElement()
                .satisfies(i -> {
                    assertThat(i.getCheckItem()).isEqualTo("CPU count");
                    assertThat(i.isRepairable()).isFalse();
                    assertThat(i.getCurrentConfig()).isEqualTo("2");
                });
    }

    @Test
    void repairOfARemovedHostEndsFailed() {
        // Only the proxy product is checked here, which leaves 4 risky items.
        assertThat(await(systemCheckerService.checkSystemInfo(hostId, List.of(ProductType.OB_PROXY))))
                .isEqualTo(TaskState.SUCCESSFUL);
        // With the host row gone, the repair steps can no longer reach the host.
        jdbcTemplate.update("DELETE FROM compute_host WHERE id = ?", hostId);
        // every item step fails before its result is stored; the steps are disregardable
        assertThat(await(systemCheckerService.repairSystem(hostId))).isEqualTo(TaskState.SUCCESSFUL);
        // The failure is recorded in the status as REPAIR_FAILED while the task state stays
        // SUCCESSFUL.
        assertThat(statusRepository.findByHostId(hostId).orElseThrow().getStatus()).isEqualTo("REPAIR_FAILED");
        // items without a stored result are reported as not repaired
        RepairSystemInfoReport report = systemCheckerService.getRepairSystemInfoReport(hostId);
        assertThat(report.getRiskyCount()).isEqualTo(4);
        assertThat(report.getRiskyItems()).hasSize(4);
    }

    @Test
    void checkAndRepairRepairsTheRiskyItems() {
        // One task runs the check and then repairs whatever it found risky.
        TaskInstance task = systemCheckerService.checkAndRepairSystemInfo(hostId, List.of(ProductType.OB_PROXY));
        assertThat(await(task)).isEqualTo(TaskState.SUCCESSFUL);
        // The status row can change after the task row turns terminal, so it is polled on its own
        // until CHECK_REPAIR_PASSED.
        waitFor(() -> statusRepository.findByHostId(hostId).orElseThrow().getStatus().equals("CHECK_REPAIR_PASSED"));
        // The agent's recorded kernel parameters show the repair was applied.
        assertThat(agent.state().kernelParams()).containsEntry("net.core.somaxconn", "2048");
        StatusInfo info = systemCheckerService.getStatusByHostId(statusRepository.findByHostId(hostId).orElseThrow());
        assertThat(info.getRiskyCount()).isZero();
        assertThat(info.getProductTypes()).containsExactly("OBProxy");
    }

    @Test
    void repairPlanCatalogueIsLoadedAtStart() {
        // Plans come from a catalogue loaded at start-up and looked up by check item id; this one
        // repairs and rolls back through kernel parameters and names paramValue as its rollback
        // replace field.
        ItemRepairPlan plan = systemCheckerHelper.getMatchedItemRepairPlan(1001L);
        assertThat(plan.getRepairMethod()).isInstanceOf(RepairKernelParams.class);
        assertThat(plan.getRollbackRepairMethod()).isInstanceOf(RepairKernelParams.class);
        assertThat(plan.getRollbackReplaceField()).isEqualTo("paramValue");
        // A plan may have no rollback method, and a plan can be marked not repairable.
        assertThat(systemCheckerHelper.getMatchedItemRepairPlan(1010L).getRollbackRepairMethod()).isNull();
        assertThat(systemCheckerHelper.getMatchedItemRepairPlan(1012L).getRepairable()).isFalse();
    }

    /**
     * After the task turns terminal, its state is read again from the task repository, not taken
     * from the passed object.
     */
    private TaskState await(TaskInstance task) {
        waitFor(() -> taskRepository.findById(task.getId()).orElseThrow().getState().isTerminateState());
        return taskRepository.findById(task.getId()).orElseThrow().getState();
    }

    /**
     * Polls up to 600 times at 100 ms, about 60 s in all, and fails the test with an
     * AssertionError on timeout or interrupt.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met in 60 s");
    }
}
