/*
 * Strips the log service from one host, found through the context host id. The server record leads
 * to its zone and cluster, whose attributes supply the install path, log disk path and run user.
 * Three steps run in order: the agent cleans the storage directory, the host operation service
 * uninstalls the oblogservice RPM, and the agent cleans the install directory. No metadata record
 * is touched. Rollback and cancel do nothing, so a failure partway leaves the host partly cleaned.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterAttributes;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceCleanInstallDirRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceCleanStorageDirRequest;
import com.veldevel.ocp.service.task.util.AgentAsyncTaskHelper;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CleanLogServiceServerHostTask implements Subtask {

    @Override
    public String getName() {
        return "Clean log service server host";
    }

    @Override
    public int getDefaultTimeout() {
        return 1200;
    }

    @Override
    public Context run(Context ctx) {
        Long hostId = ContextUtils.getHostId(ctx);
        LogServiceServerEntity server = Beans.logServiceDaoManager().nullSafeGetServerByHostId(hostId);

        LogServiceClusterEntity cluster = server.getZone().getCluster();
        LogServiceClusterAttributes attributes = cluster.getAttributes();
        String installPath = attributes.getInstallPath();
        String logDiskPath = attributes.getLogDiskPath();
        String runUser = attributes.getRunUser();

        log.info("Begin to clean log service dirs, hostId={}, serverId={}, installPath={}, logDiskPath={}", hostId,
                server.getId(), installPath, logDiskPath);
        // The storage request still gets the install path. It runs first, while the install
        // directory is still present; that directory is only removed in the last step.
        LogServiceCleanStorageDirRequest storageRequest = LogServiceCleanStorageDirRequest.builder()
                .installPath(installPath)
                .runUser(runUser)
                .logDiskPath(logDiskPath)
                .build();
        storageRequest.setTaskToken(AgentAsyncTaskHelper.generateToken());
        AgentAsyncTaskHelper.cleanLogServiceStorageDir(storageRequest, hostId);

        HostOperationService hostOperationService = BeanUtils.getBean(HostOperationService.class);
        // Package removal sits between the two directory cleanups: storage is already cleaned at
        // this point, and the install directory is still there.
        hostOperationService.uninstallRpm(hostId, "oblogservice", null);

        LogServiceCleanInstallDirRequest installRequest = LogServiceCleanInstallDirRequest.builder()
                .installPath(installPath)
                .runUser(runUser)
                .build();
        // The install-directory request gets its own new token rather than reusing the storage
        // request's token.
        installRequest.setTaskToken(AgentAsyncTaskHelper.generateToken());
        AgentAsyncTaskHelper.cleanLogServiceInstallDir(installRequest, hostId);
        log.info("Cleaned log service dirs, hostId={}, serverId={}, installPath={}, logDiskPath={}", hostId,
                server.getId(), installPath, logDiskPath);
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
