/*
 * Runs package, command and process operations on a host by building agent request objects and
 * sending them through an agent executor that agent() obtains from the RemoteExecutorFactory for
 * the host id. Process checks and stops by port go through findProcessesWithPort, which filters
 * the result of findProcesses; findProcesses turns a null agent result or a null list into an
 * empty list. The install path chooses a download URL before it calls the agent. Besides the
 * factory the class holds no state, so the methods can be called in any order.
 */
package com.veldevel.ocp.compute.host.internal;

import com.veldevel.ocp.common.unit.DataSize;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermission;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermissionCheckResult;
import com.veldevel.ocp.executor.model.ob.IoBenchOutput;
import com.veldevel.ocp.executor.model.pkg.GetPackageInfoResult;
import com.veldevel.ocp.executor.model.pkg.InstallPackageResult;
import com.veldevel.ocp.executor.model.pkg.PackageInfo;
import com.veldevel.ocp.executor.model.pkg.request.InstallPackageRequest;
import com.veldevel.ocp.executor.model.pkg.request.UninstallPackageRequest;
import com.veldevel.ocp.executor.model.process.GetProcessInfoResult;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.executor.model.process.request.GetProcessInfoRequest;
import com.veldevel.ocp.executor.model.process.request.StopProcessRequest;
import com.veldevel.ocp.executor.model.system.DiskUsage;
import com.veldevel.ocp.executor.model.system.UserInfo;
import com.veldevel.ocp.executor.model.system.request.CommandExistsRequest;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Package and process operations on a host, each one call to its agent.
 */
@Slf4j
@Service
public class HostOperationServiceImpl implements HostOperationService {

    /**
     * Each operation gets its agent executor from this factory by host id through agent(); the
     * service keeps no executor of its own between calls.
     */
    private final RemoteExecutorFactory remoteExecutorFactory;

    public HostOperationServiceImpl(RemoteExecutorFactory remoteExecutorFactory) {
        this.remoteExecutorFactory = remoteExecutorFactory;
    }

    @Override
    public HostDirectoryPermissionCheckResult checkDirectoryPermission(long hostId, String directory,
            String directoryAlias, HostDirectoryPermission permission) {
        throw ExceptionUtils.newException(NotImplementedException.class, "checkDirectoryPermission");
    }

    @Override
    public HostDirectoryPermissionCheckResult checkDirectoryPermission(long hostId, String directory,
            String directoryAlias, HostDirectoryPermission permission, boolean isDataDirectory) {
        throw ExceptionUtils.newException(NotImplementedException.class, "checkDirectoryPermission");
    }

    @Override
    public InstallPackageResult downloadAndInstallRpm(Long hostId, SoftwarePackageMeta packageMeta) {
        // The shortest form: no install directory and no forced install, passed on as null and
        // false.
        return downloadAndInstallRpm(hostId, packageMeta, null, false);
    }

    @Override
    public InstallPackageResult downloadAndInstallRpm(Long hostId, SoftwarePackageMeta packageMeta, String installDir) {
        // Same as the form above but with an install directory; force stays false.
        return downloadAndInstallRpm(hostId, packageMeta, installDir, false);
    }

    /**
     * The agent fetches the package from its download URL (the one on the meta, else the one the
     * software package service gives for this host) and installs it, into installDir when given.
     */
    @Override
    public InstallPackageResult downloadAndInstallRpm(Long hostId, SoftwarePackageMeta packageMeta, String installDir,
            boolean needForce) {
        // A blank URL on the meta (null, empty or whitespace only) falls back to the software
        // package service, which is looked up in the application context at call time rather than
        // injected; the host id is passed to it along with the meta.
        String url = StringUtils.isNotBlank(packageMeta.getDownloadUrl()) ? packageMeta.getDownloadUrl()
                : BeanUtils.getBean(SoftwarePackageService.class).getPackageDownloadUrl(hostId, packageMeta);
        log.info("install package {} on host {}, installDir={}, force={}", packageMeta.getFileName(), hostId,
                installDir, needForce);
        // The result is not checked here; it is logged and returned to the caller as the agent
        // gave it.
        InstallPackageResult result = agent(hostId).installPackage(InstallPackageRequest.builder()
                .packageUrl(url)
                .fileName(packageMeta.getFileName())
                .installPath(installDir)
                .force(needForce)
                .build());
        log.info("installed package {} on host {}: {}", packageMeta.getFileName(), hostId, result);
        return result;
    }

    @Override
    public String downloadBuiltInFile(long hostId, String builtInType) {
        throw ExceptionUtils.newException(NotImplementedException.class, "downloadBuiltInFile");
    }

    @Override
    public String downloadRpm(Long hostId, SoftwarePackageMeta softwarePackage) {
        throw ExceptionUtils.newException(NotImplementedException.class, "downloadRpm");
    }

    @Override
    public InstallPackageResult installRpm(Long hostId, SoftwarePackageMeta packageMeta, String targetPath) {
        throw ExceptionUtils.newException(NotImplementedException.class, "installRpm");
    }

    @Override
    public InstallPackageResult installRpm(Long hostId, SoftwarePackageMeta packageMeta, String targetPath,
            String installDir, boolean needForce) {
        throw ExceptionUtils.newException(NotImplementedException.class, "installRpm");
    }

    /**
     * Removes the package by name; with an installation directory only the copy installed there.
     */
    @Override
    public void uninstallRpm(Long hostId, String softwarePackage, String installDirectory) {
        // A null installDirectory leaves the request without an install path; nothing is returned,
        // and the log line follows the agent call.
        agent(hostId).uninstallPackage(UninstallPackageRequest.builder()
                .name(softwarePackage)
                .installPath(installDirectory)
                .build());
        log.info("uninstalled package {} on host {}, installDirectory={}", softwarePackage, hostId, installDirectory);
    }

    @Override
    public List<PackageInfo> getPackageInfo(long hostId, String softwarePackage) {
        // A null agent result, or one with a null list, gives an empty list rather than null, so
        // callers can test isEmpty directly.
        GetPackageInfoResult result = agent(hostId).getPackageInfo(UninstallPackageRequest.builder()
                .name(softwarePackage).build());
        return result == null || result.getPackageInfoList() == null ? Collections.emptyList()
                : result.getPackageInfoList();
    }

    @Override
    public String extractFileInRpm(Long hostId, String rpmPath) {
        throw ExceptionUtils.newException(NotImplementedException.class, "extractFileInRpm");
    }

    @Override
    public String extractFileInRpm(Long hostId, String rpmPath, String filename) {
        throw ExceptionUtils.newException(NotImplementedException.class, "extractFileInRpm");
    }

    @Override
    public boolean commandExists(long hostId, String command) {
        return agent(hostId).commandExists(CommandExistsRequest.builder().command(command).build());
    }

    @Override
    public UserInfo userExists(long hostId, String user) {
        throw ExceptionUtils.newException(NotImplementedException.class, "userExists");
    }

    @Override
    public boolean processExists(long hostId, String command) {
        // True when at least one process with this name is reported; findProcessesOnHost asks the
        // agent to skip port data for this check.
        return !findProcessesOnHost(hostId, command).isEmpty();
    }

    @Override
    public boolean processExists(long hostId, String command, Integer port) {
        // Only processes listening on the port count; for example, port 2881 matches a process
        // with ports [2881, 2882] but not one whose port list is null.
        return !findProcessesWithPort(hostId, command, port).isEmpty();
    }

    @Override
    public boolean processNotExists(long hostId, String command) {
        // This is the negation of processExists, so it costs the same single agent query.
        return !processExists(hostId, command);
    }

    @Override
    public void stopProcessByName(long hostId, String command) {
        // Graceful stop (force false) of the processes matched by name; stopProcessByKeyword below
        // sends a keyword match instead.
        agent(hostId).stopProcess(StopProcessRequest.builder().byName(command).force(false).build());
    }

    @Override
    public void stopProcessByKeyword(long hostId, String keyword) {
        agent(hostId).stopProcess(StopProcessRequest.builder().byKeyword(keyword).force(false).build());
    }

    @Override
    public void forceStopProcessByName(long hostId, String command) {
        // Same name match as stopProcessByName but forced; the log line is written only after the
        // agent call returns.
        agent(hostId).stopProcess(StopProcessRequest.builder().byName(command).force(true).build());
        log.info("force stopped processes named {} on host {}", command, hostId);
    }

    @Override
    public void forceStopProcess(long hostId, String command, Integer port) {
        // This executor is reused for every stop, while findProcessesWithPort obtains its own for
        // the lookup. Each match is stopped by pid, so processes of the same command on other
        // ports keep running; with no match no stop request is sent.
        AgentExecutor executor = agent(hostId);
        for (ProcessInfo process : findProcessesWithPort(hostId, command, port)) {
            executor.stopProcess(StopProcessRequest.builder().byPid(process.getPid()).force(true).build());
        }
    }

    @Override
    public void forceStopProcessByKeyword(long hostId, String keyword) {
        agent(hostId).stopProcess(StopProcessRequest.builder().byKeyword(keyword).force(true).build());
        log.info("force stopped processes matching {} on host {}", keyword, hostId);
    }

    @Override
    public void setProcessOomScoreAdjByName(long hostId, String command, Long oomScoreAdj) {
        throw ExceptionUtils.newException(NotImplementedException.class, "setProcessOomScoreAdjByName");
    }

    @Override
    public DiskUsage getDiskUsage(long hostId, String path) {
        throw ExceptionUtils.newException(NotImplementedException.class, "getDiskUsage");
    }

    @Override
    public void checkDiskAvailableSize(long hostId, String fileSystemPath, DataSize requestSize) {
        throw ExceptionUtils.newException(NotImplementedException.class, "checkDiskAvailableSize");
    }

    @Override
    public void checkDiskAvailablePercentage(long hostId, String fileSystemPath, Integer requestAvailableSizePct) {
        throw ExceptionUtils.newException(NotImplementedException.class, "checkDiskAvailablePercentage");
    }

    @Override
    public String getRealPath(long hostId, String path) {
        throw ExceptionUtils.newException(NotImplementedException.class, "getRealPath");
    }

    @Override
    public boolean getFileExists(long hostId, String path) {
        throw ExceptionUtils.newException(NotImplementedException.class, "getFileExists");
    }

    @Override
    public void removeFiles(long hostId, List<String> paths) {
        throw ExceptionUtils.newException(NotImplementedException.class, "removeFiles");
    }

    @Override
    public void checkIoBenchOutput(IoBenchOutput output) {
        throw ExceptionUtils.newException(NotImplementedException.class, "checkIoBenchOutput");
    }

    /**
     * Processes on the host whose name is the given command.
     */
    @Override
    public List<ProcessInfo> findProcessesOnHost(long hostId, String command) {
        // Passes skipPorts true, because only the name matters here and the port data is not
        // needed.
        return findProcesses(hostId, command, true);
    }

    @Override
    public boolean getObShellFileExists(long hostId, String path) {
        throw ExceptionUtils.newException(NotImplementedException.class, "getObShellFileExists");
    }

    private List<ProcessInfo> findProcessesWithPort(long hostId, String command, Integer port) {
        // Ports are requested (skipPorts false) because the filter reads them; processes whose
        // port list is null are dropped, not kept.
        return findProcesses(hostId, command, false).stream()
                .filter(p -> p.getPorts() != null && p.getPorts().contains(port))
                .collect(Collectors.toList());
    }

    private List<ProcessInfo> findProcesses(long hostId, String command, boolean skipPorts) {
        // One agent query by process name; skipPorts tells the agent whether to collect each
        // process's ports.
        GetProcessInfoResult result = agent(hostId).getProcessInfoByName(GetProcessInfoRequest.builder()
                .processName(command)
                .skipPorts(skipPorts)
                .build());
        // Null-safe in the same way as getPackageInfo, so callers always get a list and can test
        // isEmpty.
        return result == null || result.getProcessInfoList() == null ? Collections.emptyList()
                : result.getProcessInfoList();
    }

    private AgentExecutor agent(long hostId) {
        // Every operation obtains its executor through this one call, keyed only by host id.
        return remoteExecutorFactory.createAgentExecutor(hostId);
    }
}
