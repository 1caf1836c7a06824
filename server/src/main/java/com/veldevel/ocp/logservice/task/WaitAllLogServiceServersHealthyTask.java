/*
 * Blocks a task flow until a log service cluster reports healthy. It loads the cluster and picks
 * the first server of the first zone. It builds an agent executor on that server's host and a
 * request carrying the server's install path and run user. It then polls the cluster health check
 * through the Retry helper until the check returns true or thirty minutes pass, when a
 * RuntimeException fails the task. Rollback and cancel are no-ops.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceBaseRequest;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WaitAllLogServiceServersHealthyTask implements Subtask {

    @Override
    public String getName() {
        return "Wait all log service servers healthy";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.LOG_SERVICE_CLUSTER_ID);
        LogServiceClusterEntity cluster = Beans.logServiceDaoManager().nullSafeGet(clusterId);

        // Any server can check the health of the whole cluster
        LogServiceServerEntity server = cluster.getZones().get(0).getServers().get(0);
        // The server above is taken by index without checks. The cluster needs at least one zone,
        // and its first zone at least one server, or the task throws before any polling starts.
        AgentExecutor agentExecutor = Beans.remoteExecutorFactory().createAgentExecutor(server.getHostId());
        LogServiceBaseRequest request = LogServiceBaseRequest.builder().installPath(server.getInstallPath())
                .runUser(server.getRunUser())
                .build();

        log.info(
                "Begin to wait all log service servers healthy, clusterId={}, innerClusterId={}",
                cluster.getId(), cluster.getInnerClusterId());

        // Boolean.TRUE::equals treats a false or null result as not yet healthy. The supplied
        // RuntimeException is raised once the 30-minute limit passes, which equals the task's
        // default timeout of 30 * 60.
        Retry.executeUntilWithTimeout(() -> agentExecutor.checkLogServiceCluster(request),
                Boolean.TRUE::equals,
                5, Duration.ofMinutes(30), () -> new RuntimeException("Not all log service servers healthy after 30 minutes"));

        log.info(
                "All log service servers are healthy, clusterId={}, innerClusterId={}",
                cluster.getId(), cluster.getInnerClusterId());

        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {

    }

}
