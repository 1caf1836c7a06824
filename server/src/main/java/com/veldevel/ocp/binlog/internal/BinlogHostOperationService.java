/*
 * Carries out binlog server process operations on hosts for the binlog code. Deploy, upgrade,
 * start and the two clean operations build an agent request and attach a freshly generated task
 * token. Each then logs the token and hands the request with the target host id to
 * AgentAsyncTaskHelper. Stop and the liveness check instead go through HostOperationService,
 * matching processes by one fixed name. Every method works from ids and paths passed in; nothing
 * is stored between calls, and the tokens are only logged.
 */
package com.veldevel.ocp.binlog.internal;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;
import com.veldevel.ocp.core.model.binlog.BinlogClusterMetadbInfo;
import com.veldevel.ocp.core.model.binlog.BinlogInstallAttributes;
import com.veldevel.ocp.executor.model.ob.request.CleanBinlogFilesRequest;
import com.veldevel.ocp.executor.model.ob.request.DeployBinlogServerRequest;
import com.veldevel.ocp.executor.model.ob.request.StartBinlogServerRequest;
import com.veldevel.ocp.executor.model.ob.request.UpgradeBinlogServerRequest;
import com.veldevel.ocp.service.task.util.AgentAsyncTaskHelper;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class BinlogHostOperationService {
    /**
     * Shared by stopBinlogServer and binlogServerProcessExists, so both act on processes with this
     * same name.
     */
    private static final String PROCESS_NAME = "logproxy";
    @Autowired
    private HostOperationService hostOperationService;


    /**
     * The metadb password is passed separately rather than read from metadbInfo. The agent host
     * comes from the server's host id, while nodeIp comes from the server's ip.
     */
    public void deployBinlogServer(BinlogServerEntity serverEntity,
            BinlogInstallAttributes installAttributes, BinlogClusterMetadbInfo metadbInfo,
            String password, boolean initSchema) {
        DeployBinlogServerRequest request = DeployBinlogServerRequest.builder()
                .installPath(installAttributes.getInstallPath())
                .runUser(installAttributes.getRunUser())
                .metadbHost(metadbInfo.getAddress())
                .metadbPort(metadbInfo.getPort())
                .metadbUser(metadbInfo.getFullUserName())
                .metadbPassword(password)
                .metadbDatabase(metadbInfo.getDatabase())
                .initSchema(initSchema)
                .nodeIp(serverEntity.getIp())
                .build();

        // A new token is generated on every call and set after build(). Logging it is the only way
        // to match this call to the agent's async task.
        String taskToken = AgentAsyncTaskHelper.generateToken();
        request.setTaskToken(taskToken);
        log.info("[deployBinlogServer]: generate agent async task token:{}", taskToken);

        AgentAsyncTaskHelper.deployBinlogServer(request, serverEntity.getHostId());
    }

    /**
     * The old install path and the upgrade path are both forwarded as given; the server entity
     * supplies only its host id.
     */
    public void upgradeBinlogServer(BinlogServerEntity serverEntity, String installPath, String upgradePath) {
        String taskToken = AgentAsyncTaskHelper.generateToken();
        UpgradeBinlogServerRequest request = new UpgradeBinlogServerRequest();
        request.setInstallPath(installPath);
        request.setUpgradePath(upgradePath);
        request.setTaskToken(taskToken);
        log.info("[upgradeBinlogServer]: generate agent async task token:{}", taskToken);
        AgentAsyncTaskHelper.upgradeBinlogServer(request, serverEntity.getHostId());
    }

    public void startBinlogServer(Long hostId, BinlogInstallAttributes installAttributes) {
        StartBinlogServerRequest request = StartBinlogServerRequest.builder()
                .installPath(installAttributes.getInstallPath())
                .build();
        String taskToken = AgentAsyncTaskHelper.generateToken();
        request.setTaskToken(taskToken);
        log.info("[startBinlogServer]: generate agent async task token:{}", taskToken);
        AgentAsyncTaskHelper.startBinlogServer(request, hostId);
    }

    /**
     * Stops by process name on the host instead of by tracked pid, using HostOperationService's
     * forced stop.
     */
    public void stopBinlogServer(Long hostId) {
        hostOperationService.forceStopProcessByName(hostId, PROCESS_NAME);
    }


    public boolean binlogServerProcessExists(Long hostId) {
        return hostOperationService.processExists(hostId, PROCESS_NAME);
    }

    /**
     * Uses the same request shape as cleanBinlogDir; only the agent operation differs, removing
     * all binlog files under the install path.
     */
    public void cleanAllFiles(Long hostId, String installPath) {
        CleanBinlogFilesRequest request = CleanBinlogFilesRequest.builder().installPath(installPath).build();
        String taskToken = AgentAsyncTaskHelper.generateToken();
        request.setTaskToken(taskToken);
        log.info("[cleanAllFiles]: generate agent async task token:{}", taskToken);
        AgentAsyncTaskHelper.cleanAllBinlogFiles(request, hostId);
    }

    /**
     * Same request as cleanAllFiles, but dispatched to the agent operation that cleans a specified
     * binlog directory.
     */
    public void cleanBinlogDir(Long hostId, String installPath) {
        CleanBinlogFilesRequest request = CleanBinlogFilesRequest.builder().installPath(installPath).build();
        String taskToken = AgentAsyncTaskHelper.generateToken();
        request.setTaskToken(taskToken);
        log.info("[cleanBinlogDir]: generate agent async task token:{}", taskToken);
        AgentAsyncTaskHelper.cleanBinlogSpecifiedDir(request, hostId);
    }
}
