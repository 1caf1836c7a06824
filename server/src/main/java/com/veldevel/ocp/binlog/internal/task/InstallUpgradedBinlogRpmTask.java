/*
 * A subtask that installs the upgrade rpm into a temporary directory and removes it again on
 * rollback. Both run and rollback take the host id and install path from the context and derive
 * the same temp directory from them. They also rebuild the same package file name from the target
 * version, package name, operating system and host architecture. run looks the package up by that
 * name and has the host operation service download and install it. rollback strips the extension
 * and uninstalls by that name.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.rpm.RpmPackageInfo;
import com.veldevel.ocp.core.util.rpm.RpmUtils;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Installs the target-version rpm into a temporary directory beside the current install path. This
 * leaves the running installation untouched.
 */
@Slf4j
public class InstallUpgradedBinlogRpmTask implements Subtask {

    @Override
    public String getName() {
        return "Install binlog upgrade rpm";
    }

    @Override
    public int getDefaultTimeout() {
        // One hour converts to 3600 seconds, which fits an int without loss.
        return (int) TimeUnit.HOURS.toSeconds(1);
    }

    @Override
    public Context run(Context ctx) {
        Long hostId = ContextUtils.getHostId(ctx);
        SoftwarePackageMeta softwarePackageMeta = getPackageMetaByContext(ctx);
        String installPath = ctx.get(ContextKey.INSTALL_PATH);
        // run and rollback share this derivation, so the install and uninstall calls always target
        // the same directory.
        String upgradePath = getUpgradePath(installPath);
        HostOperationService hostOperationService = BeanUtils.getBean(HostOperationService.class);
        hostOperationService.downloadAndInstallRpm(hostId, softwarePackageMeta, upgradePath, true);

        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        Long hostId = ContextUtils.getHostId(ctx);
        String installPath = ctx.get(ContextKey.INSTALL_PATH);
        String upgradePath = getUpgradePath(installPath);
        // The package is rebuilt from TARGET_VERSION, PACKAGE_NAME and OPERATING_SYSTEM. Those
        // context values must match the ones run saw, or a different package is uninstalled.
        String rpmName = getPackageMetaByContext(ctx).getFileName();
        // removeEnd drops the suffix only when present, so "pkg.rpm" becomes "pkg" and a name
        // without ".rpm" is passed unchanged.
        String packageName = StringUtils.removeEnd(rpmName, ".rpm");
        HostOperationService hostOperationService = BeanUtils.getBean(HostOperationService.class);
        hostOperationService.uninstallRpm(hostId, packageName, upgradePath);
        return ctx;
    }

    @Override
    public void cancel() {

    }

    /**
     * Resolves the temp directory against the parent of the install path. For example,
     * "/home/admin/oblogproxy" gives "/home/admin/binlog-upgrade-temp/oblogproxy". A root or
     * single-element path has no parent, so resolve throws a NullPointerException.
     */
    private String getUpgradePath(String installPath) {
        Path path = Paths.get(installPath);
        Path parentPath = path.getParent();
        // The relative part is fixed, so each install path sharing a parent maps to the same temp
        // directory.
        Path upgradeDirRelative = Paths.get("binlog-upgrade-temp/oblogproxy");
        Path finalPath = parentPath.resolve(upgradeDirRelative);
        log.info("Upgrade tmp path is {}.", finalPath);
        return finalPath.toString();
    }

    private SoftwarePackageMeta getPackageMetaByContext(Context ctx) {
        Long hostId = ContextUtils.getHostId(ctx);
        // The architecture is taken from the host being upgraded.
        Host host = Beans.hostService().findHost(hostId);
        // The context string is parsed once, and both its short version and its build number feed
        // into the rpm file name below.
        Version targetVersion = new Version(ctx.get(ContextKey.TARGET_VERSION));
        String packageName = ctx.get(ContextKey.PACKAGE_NAME);
        String operatingSystem = ctx.get(ContextKey.OPERATING_SYSTEM);
        // StringUtils.isEmpty treats null and "" alike, so a missing operating system falls back
        // to the default one.
        RpmPackageInfo rpmPackageInfo =
                RpmPackageInfo.builder()
                        .name(packageName)
                        .version(targetVersion.getShortVersion())
                        .buildNumber(String.valueOf(targetVersion.getBuildNumber()))
                        .operatingSystem(StringUtils.isEmpty(operatingSystem) ? RpmUtils.getDefaultOs() : operatingSystem)
                        .architecture(host.getArchitecture())
                        .type(FileType.BINLOG_SERVICE_INSTALL_PACKAGE)
                        .build();
        log.info("Target package name is {}.", rpmPackageInfo.getFileName());
        // The lookup key is the generated file name, so any mismatch in name, version, build, OS
        // or architecture selects a different stored package.
        return BeanUtils.getBean(SoftwarePackageService.class).nullSafeGetPackageByName(rpmPackageInfo.getFileName());
    }
}
