/*
 * Installs the log service package on one host and removes it again on rollback. run finds the
 * server record for the context's host and looks up that server's zone in the context map from
 * zone name to package name. It resolves the package metadata by name and has HostOperationService
 * download and install it under the server's install path. rollback starts from the same server
 * record: it clears the storage directory, uninstalls the package named "oblogservice" and then
 * clears the install directory, and each agent request carries its own token. cancel does nothing.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterAttributes;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceCleanInstallDirRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceCleanStorageDirRequest;
import com.veldevel.ocp.service.task.util.AgentAsyncTaskHelper;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class InstallLogServiceRpmTask implements Subtask {

    @Override
    public String getName() {
        return "Install log service rpm";
    }

    @Override
    public int getDefaultTimeout() {
        return 1200;
    }

    @Override
    public Context run(Context ctx) {
        Long hostId = ContextUtils.getHostId(ctx);
        LogServiceServerEntity server = Beans.logServiceDaoManager().nullSafeGetServerByHostId(hostId);
        String zoneName = server.getZone().getName();
        // MIX_RPM_NAMES holds one package name per zone name, so hosts in different zones can get
        // different packages; for example, an entry "z1" to "p1" gives rpmName "p1" for any server
        // in zone z1.
        Map<String, String> zone2RpmNames = MapUtils.toMap(ctx.get(ContextKey.MIX_RPM_NAMES),
                String.class, String.class);
        String rpmName = zone2RpmNames.get(zoneName);
        // A zone with no entry, or with an empty package name, fails here with
        // COMMON_ILLEGAL_ARGUMENT naming the context key, before any package lookup or download.
        ExceptionUtils.require(StringUtils.isNotEmpty(rpmName), ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                ContextKey.MIX_RPM_NAMES.getValue());
        HostOperationService hostOperationService = Beans.hostOperationService();
        SoftwarePackageService softwarePackageService = Beans.softwarePackageService();
        SoftwarePackageMeta softwarePackageMeta = softwarePackageService.nullSafeGetPackageByName(rpmName);
        log.info("Begin to download and install log service rpm, hostId={}, serverId={}, zoneName={}, "
                        + "rpmName={}, installPath={}",
                hostId, server.getId(), zoneName, rpmName, server.getInstallPath());
        hostOperationService.downloadAndInstallRpm(hostId, softwarePackageMeta, server.getInstallPath());
        log.info("Downloaded and installed log service rpm, hostId={}, serverId={}, zoneName={}, rpmName={}",
                hostId, server.getId(), zoneName, rpmName);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        Long hostId = ContextUtils.getHostId(ctx);
        LogServiceServerEntity server = Beans.logServiceDaoManager().nullSafeGetServerByHostId(hostId);
        String runUser = server.getRunUser();
        // The install path is the server's own, as in run; the log disk path comes from the
        // cluster attributes.
        LogServiceClusterAttributes attributes = server.getZone().getCluster().getAttributes();
        String installPath = server.getInstallPath();
        String logDiskPath = attributes.getLogDiskPath();
        log.info("Begin to clean log service dirs, hostId={}, serverId={}, installPath={}, logDiskPath={}",
                hostId, server.getId(), installPath, logDiskPath);
        LogServiceCleanStorageDirRequest storageRequest = LogServiceCleanStorageDirRequest.builder()
                .installPath(installPath)
                .runUser(runUser)
                .logDiskPath(logDiskPath)
                .build();
        // The storage directory under logDiskPath is cleaned first, then the package is
        // uninstalled, and only after that is the install directory removed; all three steps use
        // the install path and run user taken from the server above.
        storageRequest.setTaskToken(AgentAsyncTaskHelper.generateToken());
        AgentAsyncTaskHelper.cleanLogServiceStorageDir(storageRequest, hostId);
        // uninstall rpm
        HostOperationService hostOperationService = BeanUtils.getBean(HostOperationService.class);
        // The package is uninstalled by the fixed name "oblogservice", not by the rpmName that run
        // resolved from the context, and null is passed as the third argument.
        hostOperationService.uninstallRpm(hostId, "oblogservice", null);
        // delete install path
        LogServiceCleanInstallDirRequest installRequest = LogServiceCleanInstallDirRequest.builder()
                .installPath(installPath)
                .runUser(runUser)
                .build();
        // A new token is generated here, so the install-directory request does not reuse the
        // storage request's token.
        installRequest.setTaskToken(AgentAsyncTaskHelper.generateToken());
        AgentAsyncTaskHelper.cleanLogServiceInstallDir(installRequest, hostId);
        log.info("Cleaned log service dirs, hostId={}, serverId={}, installPath={}, logDiskPath={}",
                hostId, server.getId(), installPath, logDiskPath);
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
