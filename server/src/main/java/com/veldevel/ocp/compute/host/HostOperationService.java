/*
 * Declares operations run on a host identified by id. They cover directory permission checks,
 * fetching, installing and uninstalling RPM packages, and extracting files from an RPM. They also
 * check commands, users and processes, stop processes, set OOM score, and check disk, path and
 * file state. Fetching and installing appear combined in downloadAndInstallRpm and also split into
 * downloadRpm, which returns a String, and installRpm, which takes a targetPath.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.common.unit.DataSize;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermission;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermissionCheckResult;
import com.veldevel.ocp.executor.model.ob.IoBenchOutput;
import com.veldevel.ocp.executor.model.pkg.InstallPackageResult;
import com.veldevel.ocp.executor.model.pkg.PackageInfo;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.executor.model.system.DiskUsage;
import com.veldevel.ocp.executor.model.system.UserInfo;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * This interface provides operations on {@link Host}
 */
public interface HostOperationService {

    /**
     * The shorter overload leaves out the isDataDirectory flag; directoryAlias is a second name
     * passed along with the directory path.
     */
    HostDirectoryPermissionCheckResult checkDirectoryPermission(long hostId,
            String directory, String directoryAlias, HostDirectoryPermission permission);

    HostDirectoryPermissionCheckResult checkDirectoryPermission(long hostId,
            String directory, String directoryAlias, HostDirectoryPermission permission, boolean isDataDirectory);

    InstallPackageResult downloadAndInstallRpm(Long hostId, SoftwarePackageMeta packageMeta);

    InstallPackageResult downloadAndInstallRpm(Long hostId, SoftwarePackageMeta packageMeta, @Nullable String installDir);

    InstallPackageResult downloadAndInstallRpm(Long hostId, SoftwarePackageMeta packageMeta, @Nullable String installDir,
            boolean needForce);

    String downloadBuiltInFile(long hostId, String builtInType);

    String downloadRpm(Long hostId, SoftwarePackageMeta softwarePackage);

    InstallPackageResult installRpm(Long hostId, SoftwarePackageMeta packageMeta, String targetPath);

    InstallPackageResult installRpm(Long hostId, SoftwarePackageMeta packageMeta, String targetPath, @Nullable String installDir,
            boolean needForce);

    void uninstallRpm(Long hostId, String softwarePackage, String installDirectory);

    List<PackageInfo> getPackageInfo(long hostId, String softwarePackage);

    String extractFileInRpm(Long hostId, String rpmPath);

    String extractFileInRpm(Long hostId, String rpmPath, String filename);

    boolean commandExists(long hostId, String command);

    /**
     * userExists returns a UserInfo rather than a boolean, unlike commandExists and processExists.
     */
    UserInfo userExists(long hostId, String user);

    boolean processExists(long hostId, String command);

    /**
     * This overload adds an Integer port alongside the command; being boxed, the port can be
     * passed as null.
     */
    boolean processExists(long hostId, String command, Integer port);

    boolean processNotExists(long hostId, String command);

    /**
     * The stop methods come in graceful and forced forms, each keyed by process name or by
     * keyword; only the forced family also has a form keyed by command plus port.
     */
    void stopProcessByName(long hostId, String command);

    void stopProcessByKeyword(long hostId, String keyword);

    void forceStopProcessByName(long hostId, String command);

    void forceStopProcess(long hostId, String command, Integer port);

    void forceStopProcessByKeyword(long hostId, String keyword);

    /**
     * The OOM score adjustment is a boxed Long, so a null value can be passed.
     */
    void setProcessOomScoreAdjByName(long hostId, String command, Long oomScoreAdj);

    DiskUsage getDiskUsage(long hostId, String path);

    /**
     * Both disk checks return void, so their outcome reaches the caller only through an exception
     * or a side effect; one compares against a DataSize, the other against an Integer percentage.
     */
    void checkDiskAvailableSize(long hostId, String fileSystemPath, DataSize requestSize);

    void checkDiskAvailablePercentage(long hostId, String fileSystemPath, Integer requestAvailableSizePct);

    String getRealPath(long hostId, String path);

    boolean getFileExists(long hostId, String path);

    void removeFiles(long hostId, List<String> paths);

    /**
     * Unlike the other methods, checkIoBenchOutput takes no host id and works on an IoBenchOutput
     * that was already produced.
     */
    void checkIoBenchOutput(IoBenchOutput output);

    List<ProcessInfo> findProcessesOnHost(long hostId, String command);

    boolean getObShellFileExists(long hostId, String path);
}
