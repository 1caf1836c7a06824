/*
 * Starts a log service process on a host through an agent task and checks whether that process is
 * running there. startLogServiceServer builds a start request from one server row and its cluster,
 * attaches a new task token and hands the request to AgentAsyncTaskHelper for the server's host.
 * logServiceServerProcessExists asks HostOperationService whether a process with a fixed name is
 * present on a host.
 */
package com.veldevel.ocp.logservice;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.executor.model.logservice.LogServiceStartArguments;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceStartRequest;
import com.veldevel.ocp.logservice.param.LogServiceStartupParameters;
import com.veldevel.ocp.service.task.util.AgentAsyncTaskHelper;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class LogServiceHostOperationService {

    /**
     * Fixed process name used when checking for a running server on a host.
     */
    private static final String PROCESS_NAME = "oblogservice";

    @Autowired
    private HostOperationService hostOperationService;

    public void startLogServiceServer(LogServiceServerEntity server, LogServiceClusterEntity cluster) {
        // Values for this one server, such as ip, ports, install path and run user, come from the
        // server row. The cluster id, log disk path and startup options come from the cluster, and
        // the options map is turned into one option string.
        LogServiceStartRequest request = LogServiceStartRequest.builder()
                .installPath(server.getInstallPath())
                .runUser(server.getRunUser())
                .withArguments(false)
                .arguments(LogServiceStartArguments.builder()
                        .clusterId(cluster.getInnerClusterId())
                        .localIp(server.getIp())
                        .svrPort(server.getSvrPort())
                        .webPort(server.getWebPort())
                        .logDiskPath(cluster.getAttributes().getLogDiskPath())
                        .optionString(LogServiceStartupParameters.fromMap(cluster.getStartupParameters()).toContextString())
                        .build())
                .build();
        // A new token is made for each start and logged before the request is sent to the host.
        request.setTaskToken(AgentAsyncTaskHelper.generateToken());
        log.info("[startLogServiceServer]: generate agent async task token:{}", request.getTaskToken());
        AgentAsyncTaskHelper.startLogService(request, server.getHostId());
    }

    public boolean logServiceServerProcessExists(Long hostId) {
        return hostOperationService.processExists(hostId, PROCESS_NAME);
    }
}
