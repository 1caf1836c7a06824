/*
 * Waits until one log service server, found by the host id in the task context, is reported ACTIVE
 * by the show-server command run through that host's agent. run polls logServiceServerReady via
 * the Retry helper for up to thirty minutes. The helper turns any failure of the remote call into
 * false, so an error just leads to another poll rather than failing the task. The cluster id from
 * the context is used only in log lines.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.logservice.LogServiceServerInfo;
import com.veldevel.ocp.executor.model.logservice.LogServiceServerInnerStatus;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceShowServerRequest;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Strings;

@Slf4j
public class WaitLogServiceServerReadyTask implements Subtask {

    @Override
    public String getName() {
        return "Wait log service server ready";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.LOG_SERVICE_CLUSTER_ID);
        Long hostId = ContextUtils.getHostId(ctx);
        // The server row is loaded once. Every poll reuses its host id, install path, run user and
        // address, so changes to the row during the wait are not picked up.
        LogServiceServerEntity server = Beans.logServiceDaoManager().nullSafeGetServerByHostId(hostId);
        log.info("Begin to wait log service server ready, clusterId={}, serverId={}",
                clusterId, server.getId());

        Retry.executeUntilWithTimeout(() -> logServiceServerReady(server), Boolean.TRUE::equals, 5,
                Duration.ofMinutes(30), () -> new RuntimeException("Log service server not ready after 30 minutes"));

        log.info("Log service server is ready, clusterId={}, serverId={}", clusterId,
                server.getId());

        return ctx;
    }

    /**
     * The server is ready once it is listed by the show server command with ACTIVE status.
     */
    private boolean logServiceServerReady(LogServiceServerEntity currentServer) {
        List<LogServiceServerInfo> serverInfos;
        try {
            // A fresh agent executor and request are built on each poll inside the try. Any
            // exception from building them or running the command counts as not ready.
            AgentExecutor executor = Beans.remoteExecutorFactory().createAgentExecutor(currentServer.getHostId());
            LogServiceShowServerRequest showServerRequest = LogServiceShowServerRequest.builder()
                    .installPath(currentServer.getInstallPath())
                    .runUser(currentServer.getRunUser())
                    .build();
            serverInfos = executor.showLogServiceServers(showServerRequest);
        } catch (Exception e) {
            log.warn("Log service server not ready, show server command failed.", e);
            return false;
        }

        // Entries are matched by a case-sensitive comparison of the reported address with the
        // stored address. For example, three listed servers where the second matches and is ACTIVE
        // gives true. No match, or a match in any other status, gives false.
        Optional<LogServiceServerInfo> currentServerInfo = serverInfos.stream()
                .filter(serverInfo -> Strings.CS.equals(serverInfo.getServerAddr(), currentServer.getAddress()))
                .findFirst();
        return currentServerInfo.isPresent()
                && LogServiceServerInnerStatus.ACTIVE.equals(currentServerInfo.get().getStatus());
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {

    }

}
