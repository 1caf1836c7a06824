/*
 * Force-stops every process named oblogservice on the host given by the context. The server and
 * cluster are resolved only for log lines. The host's agent lists processes by that name with
 * ports skipped, and each listed pid is stopped with force. rollback returns the context
 * unchanged, so stopped processes are not restarted.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.process.GetProcessInfoResult;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.executor.model.process.request.GetProcessInfoRequest;
import com.veldevel.ocp.executor.model.process.request.StopProcessRequest;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class StopLogServiceServerTask implements Subtask {

    private static final String LOG_SERVICE_PROCESS_NAME = "oblogservice";

    @Override
    public String getName() {
        return "Stop log service server";
    }

    @Override
    public int getDefaultTimeout() {
        // 20 * 60 = 1200.
        return 20 * 60;
    }

    @Override
    public Context run(Context ctx) {
        Long hostId = ContextUtils.getHostId(ctx);
        LogServiceServerEntity server = Beans.logServiceDaoManager().nullSafeGetServerByHostId(hostId);
        LogServiceClusterEntity cluster = server.getZone().getCluster();
        AgentExecutor agentExecutor = Beans.remoteExecutorFactory().createAgentExecutor(hostId);

        log.info("Begin to stop log service, clusterId={}, hostId={}, serverId={}",
                cluster.getId(), hostId, server.getId());
        GetProcessInfoRequest request = GetProcessInfoRequest.builder()
                .processName(LOG_SERVICE_PROCESS_NAME)
                .skipPorts(true)
                .build();
        GetProcessInfoResult result = agentExecutor.getProcessInfoByName(request);
        // A null result or null list gives no iterations, so a host with no running log service
        // completes without error.
        List<ProcessInfo> processInfoList = result == null ? Collections.emptyList() : result.getProcessInfoList();
        for (ProcessInfo processInfo : CollectionUtils.emptyIfNull(processInfoList)) {
            // This is the same lookup and force stop as StartLogServiceWithArgumentsTask.rollback;
            // keep the two in step when changing either.
            agentExecutor.stopProcess(StopProcessRequest.builder()
                    .byPid(processInfo.getPid())
                    .force(true)
                    .build());
            log.info("Stopped log service process, hostId={}, pid={}", hostId, processInfo.getPid());
        }
        log.info("Stop log service done, clusterId={}, hostId={}",
                cluster.getId(), hostId);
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
