/*
 * Tests host bookkeeping in the metadb and the HTTP calls made to a host's agent. One AgentStandIn
 * serves the whole class, so its package, process and command state lasts across tests, while each
 * test starts with empty host and host-service tables and one host row pointing at that agent. The
 * server runs on its defined port because the agent downloads packages from it. Reservation tests
 * check the host-service rows; the operation tests check both the service's return values and the
 * agent's recorded state.
 */
package com.veldevel.ocp.compute.host.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.compute.host.param.QueryHostParams;
import com.veldevel.ocp.core.OcpApplication;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.RemoteHostInfo;
import com.veldevel.ocp.executor.model.pkg.InstallPackageResult;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;
import com.veldevel.stubs.agent.AgentHostState;
import com.veldevel.stubs.agent.AgentStandIn;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Host reservations in the metadb, and package, process and command operations that go to the host's
 * agent (the stand-in on 127.0.0.2) over HTTP.
 */
@SpringBootTest(classes = OcpApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class HostServicesAndAgentTest {

    private static AgentStandIn agent;

    @Autowired
    private HostService hostService;

    @Autowired
    private HostServiceManager hostServiceManager;

    @Autowired
    private HostOperationService hostOperationService;

    @Autowired
    private SoftwarePackageService softwarePackageService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private long hostId;

    @BeforeAll
    static void startAgent() throws Exception {
        agent = new AgentStandIn("127.0.0.2", freePort());
    }

    @AfterAll
    static void stopAgent() {
        agent.close();
    }

    private static int freePort() throws Exception {
        // Binds port 0 to get a free port from the OS, then closes the socket so the agent can
        // take that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeEach
    void setUp() {
        // Service rows go before hosts, since they belong to them.
        jdbcTemplate.update("DELETE FROM compute_host_service");
        jdbcTemplate.update("DELETE FROM compute_host");
        hostId = insertHost("127.0.0.2", agent.port());
    }

    private long insertHost(String ip, int agentPort) {
        jdbcTemplate.update("INSERT INTO compute_host (name, inner_ip_address, agent_port, architecture) "
                + "VALUES (?, ?, ?, 'x86_64')", "host-" + ip, ip, agentPort);
        // The new row's id is taken as the highest id, which assumes no concurrent insert.
        return jdbcTemplate.queryForObject("SELECT MAX(id) FROM compute_host", Long.class);
    }

    @Test
    void reserveAndReleaseHost() {
        // Reserves one host for a binlog service named binlog-a, version 4.0.1, with software
        // package id 7; the returned hosts already carry the new service.
        List<Host> reserved = hostServiceManager.reserveHosts(Collections.singletonList(hostId),
                HostServiceType.BINLOG_SERVICE, "binlog-a", "4.0.1", 7L);
        assertEquals(1, reserved.get(0).getServices().size());
        HostServiceEntity service = hostServiceManager.nullSafeGet(hostId).getServices().get(0);
        assertEquals(HostServiceType.BINLOG_SERVICE, service.getType());
        assertEquals("binlog-a", service.getName());
        assertEquals("4.0.1", service.getVersion());
        assertEquals(7L, service.getSoftwarePackageId());

        // the same service again changes nothing; another service of the type is refused
        hostServiceManager.reserveHosts(Collections.singletonList(hostId), HostServiceType.BINLOG_SERVICE,
                "binlog-a", "4.0.1", 7L);
        // Repeating the identical reservation still leaves a single service row.
        assertEquals(1, hostServiceManager.nullSafeGet(hostId).getServices().size());
        assertThrows(OcpException.class, () -> hostServiceManager.reserveHosts(Collections.singletonList(hostId),
                HostServiceType.BINLOG_SERVICE, "binlog-b", "4.0.1", 7L));
        // The refused reservation did not replace the stored binlog-a.
        assertEquals("binlog-a", hostService.findHost(hostId).getServices().get(0).getName());

        // Release names both the type and the name of the reserved service.
        hostServiceManager.unReserveHost(hostId, HostServiceType.BINLOG_SERVICE, "binlog-a");
        assertTrue(hostServiceManager.nullSafeGet(hostId).getServices().isEmpty());
        // Both the manager and HostService see the release.
        assertTrue(hostService.findHost(hostId).getServices().isEmpty());
    }

    @Test
    void listHostsAndReadRemoteFacts() {
        // A null software package id is accepted.
        hostServiceManager.reserveHosts(Collections.singletonList(hostId), HostServiceType.LOG_SERVICE, "ls-1",
                "1.0", null);
        List<Host> all = hostService.findAll(new QueryHostParams(), Pageable.unpaged()).getContent();
        assertEquals(1, all.size());
        assertEquals(HostServiceType.LOG_SERVICE, all.get(0).getServices().get(0).getType());
        // The inserted row sets no VPC, and the host is listed in the system VPC.
        assertEquals(OcpConstant.SYSTEM_VPC_ID, all.get(0).getVpcId());
        // Excluding the only reserved service type filters the single host out.
        assertTrue(hostService.findAll(QueryHostParams.builder()
                .excludedServiceTypes(List.of(HostServiceType.LOG_SERVICE)).build(), Pageable.unpaged()).isEmpty());

        // Remote info is read from the agent on each call, so a change to its state shows at once.
        agent.state().system().put("cpuCount", "16");
        RemoteHostInfo info = hostService.findRemoteHostInfo(hostId);
        assertEquals(16, info.getCpuCount());
        // Total memory is compared with the agent's text value parsed as Long.
        assertEquals(Long.valueOf(agent.state().system().get("totalMemory")), info.getTotalMemory());
    }

    @Test
    void installAndUninstallRpm() {
        // the agent fetches the package from the program, which serves what it stores
        String rpm = "oblogproxy-2.0.2-100000012024060321.el7.x86_64.rpm";
        // The package is stored only when none with that file name is stored yet.
        if (softwarePackageService.getPackageByFileName(rpm).isEmpty()) {
            softwarePackageService.storePackage(new MockMultipartFile("file", rpm, "application/octet-stream",
                    "rpm".getBytes(StandardCharsets.UTF_8)));
        }
        SoftwarePackageMeta meta = SoftwarePackageMeta.builder().fileName(rpm).build();
        // For an unknown file name the agent's download gets HTTP 404 from the program; this comes
        // back as an OcpException and nothing is installed.
        OcpException unknown = assertThrows(OcpException.class, () -> hostOperationService.downloadAndInstallRpm(
                hostId, SoftwarePackageMeta.builder().fileName("oblogproxy-9.9.9-1.el7.x86_64.rpm").build(), null));
        assertTrue(unknown.getMessage().contains("HTTP 404"), unknown.getMessage());
        assertTrue(agent.state().packages().isEmpty());

        // Installs into the given path and reports a change, since the package was absent.
        InstallPackageResult result = hostOperationService.downloadAndInstallRpm(hostId, meta, "/home/admin/logproxy");
        assertTrue(result.getChanged());
        assertEquals("oblogproxy", result.getPackageInfo().getName());
        assertEquals("2.0.2", result.getPackageInfo().getVersion());
        // Installing the same package again reports no change.
        assertFalse(hostOperationService.downloadAndInstallRpm(hostId, meta, "/home/admin/logproxy").getChanged());
        // With the fourth argument true it installs anyway and reports a change, still leaving one
        // package.
        assertTrue(hostOperationService.downloadAndInstallRpm(hostId, meta, "/home/admin/logproxy", true).getChanged());

        AgentHostState state = agent.state();
        assertEquals(1, state.packages().size());
        assertEquals("/home/admin/logproxy", state.packages().get(0).installPath());
        assertEquals(1, hostOperationService.getPackageInfo(hostId, "oblogproxy").size());

        // Uninstalls by package name; a null third argument is accepted.
        hostOperationService.uninstallRpm(hostId, "oblogproxy", null);
        assertTrue(state.packages().isEmpty());
    }

    @Test
    void findAndStopProcesses() {
        AgentHostState state = agent.state();
        // Processes are registered with name, start command, user and a list of ports; only the
        // first gets a port.
        state.startProcess("logproxy", "./bin/logproxy -f conf/conf.json", "admin", List.of(2983));
        state.startProcess("binlog", "./bin/binlog --instance instance-1", "admin", List.of());
        state.startProcess("binlog", "./bin/binlog --instance instance-2", "admin", List.of());

        assertTrue(hostOperationService.processExists(hostId, "logproxy"));
        // With a port given, the process must also hold that port: 2983 matches, 2984 does not.
        assertTrue(hostOperationService.processExists(hostId, "logproxy", 2983));
        assertFalse(hostOperationService.processExists(hostId, "logproxy", 2984));
        assertEquals(2, hostOperationService.findProcessesOnHost(hostId, "binlog").size());

        // Stops only processes whose start command contains the keyword, so instance-2 keeps
        // running.
        hostOperationService.forceStopProcessByKeyword(hostId, "instance-1");
        List<ProcessInfo> left = hostOperationService.findProcessesOnHost(hostId, "binlog");
        assertEquals(1, left.size());
        assertTrue(left.get(0).getStartCommand().contains("instance-2"));

        // Stops every process of that name.
        hostOperationService.forceStopProcessByName(hostId, "logproxy");
        assertFalse(hostOperationService.processExists(hostId, "logproxy"));
        // Only the second binlog process remains in the agent's state.
        assertEquals(1, state.processes().size());
    }

    @Test
    void commandsAndUnreachableAgent() {
        // The agent knows diff by default but not jq, until jq is added to its command set.
        assertTrue(hostOperationService.commandExists(hostId, "diff"));
        assertFalse(hostOperationService.commandExists(hostId, "jq"));
        agent.state().commands().add("jq");
        assertTrue(hostOperationService.commandExists(hostId, "jq"));

        long deadHost = insertHost("127.0.0.3", agent.port());
        OcpException e = assertThrows(OcpException.class, () -> hostOperationService.commandExists(deadHost, "jq"));
        assertEquals(ErrorCodes.AGENT_CONNECT_FAILED, e.getErrorCode());
    }
}
