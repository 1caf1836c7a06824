package com.veldevel.ocp.service.task.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.OcpApplication;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.system.request.NetInstallPackageRequest;
import com.veldevel.ocp.executor.model.task.AsyncTaskResult;
import com.veldevel.ocp.executor.model.task.TaskStatus;
import com.veldevel.ocp.service.task.business.host.RefreshAgentConfigTask;
import com.veldevel.ocp.service.task.business.host.UnReserveHostTask;
import com.veldevel.ocp.service.task.business.obagent.ActiveAgentModuleTask;
import com.veldevel.ocp.service.task.business.obagent.ClearAgentConfigTask;
import com.veldevel.ocp.service.task.business.obagent.InactiveAgentModuleTask;
import com.veldevel.ocp.service.task.util.AgentAsyncTaskHelper;
import com.veldevel.stubs.agent.AgentStandIn;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The shared agent subtasks of the binlog and log-service flows: they write the service's module
 * config in the host's agent (the stand-in on 127.0.0.4) and release the host; async agent tasks are
 * waited for.
 */
@SpringBootTest(classes = OcpApplication.class)
class AgentSubtasksTest {

    private static AgentStandIn agent;

    @Autowired
    private HostServiceManager hostServiceManager;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    @BeforeAll
    static void startAgent() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port. The socket is closed right away so the
        // agent can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        agent = new AgentStandIn("127.0.0.4", port);
    }

    @AfterAll
    static void stopAgent() {
        agent.close();
    }

    @Test
    void moduleLifecycleAndRelease() {
        // Services are deleted before hosts. Then one host is inserted whose address and agent
        // port point at the local agent.
        jdbcTemplate.update("DELETE FROM compute_host_service");
        jdbcTemplate.update("DELETE FROM compute_host");
        jdbcTemplate.update("INSERT INTO compute_host (name, inner_ip_address, agent_port) VALUES ('h', '127.0.0.4', ?)",
                agent.port());
        // The table was just emptied, so the highest id is the row just inserted.
        long hostId = jdbcTemplate.queryForObject("SELECT MAX(id) FROM compute_host", Long.class);
        hostServiceManager.reserveHosts(Collections.singletonList(hostId), HostServiceType.LOG_SERVICE, "ls-1",
                "1.0.0", null);

        // Each subtask reads its host, service type, name and version from this context, so these
        // keys must be set before the first run.
        Context ctx = new Context();
        ctx.put(ContextKey.HOST_ID, hostId);
        ctx.putList(ContextKey.HOST_IDS, Collections.singletonList(String.valueOf(hostId)));
        ctx.put(ContextKey.SERVICE_TYPE, HostServiceType.LOG_SERVICE.name());
        ctx.put(ContextKey.SERVICE_NAME, "ls-1");
        ctx.put(ContextKey.SERVICE_VERSION, "1.0.0");

        // Config is refreshed before the module is activated. After both steps the agent's config
        // holds the service name and an active status.
        new RefreshAgentConfigTask().run(ctx);
        new ActiveAgentModuleTask().run(ctx);
        Map<String, String> config = agent.state().agentConfig();
        assertEquals("ls-1", config.get("monagent.pipeline.log_service.service.name"));
        assertEquals("active", config.get("monagent.pipeline.log_service.status"));

        new InactiveAgentModuleTask().run(ctx);
        assertEquals("inactive", agent.state().agentConfig().get("monagent.pipeline.log_service.status"));
        // Clearing the config removes every key the earlier steps wrote.
        new ClearAgentConfigTask().run(ctx);
        assertTrue(agent.state().agentConfig().isEmpty());

        new UnReserveHostTask().run(ctx);
        // UnReserveHostTask drops the reservation made at the start, leaving the host with no
        // services.
        assertTrue(hostServiceManager.nullSafeGet(hostId).getServices().isEmpty());

        // an async agent task is waited for until it ends
        AgentExecutor executor = remoteExecutorFactory.createAgentExecutor(hostId);
        AsyncTaskResult submitted = executor.netInstallPackage(
                NetInstallPackageRequest.builder().name("jq").relatedCommand("jq").build());
        // The helper polls the agent with the submitted token until the task ends, giving up after
        // 20 seconds.
        TaskStatus status = AgentAsyncTaskHelper.waitForExecuteFinish(executor, submitted.getTaskToken(), 1,
                Duration.ofSeconds(20));
        assertTrue(status.getResult().get("changed").asBoolean());
        // The agent records the command it was asked to run.
        assertTrue(agent.state().commands().contains("jq"));
    }
}
