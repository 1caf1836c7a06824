/*
 * Installs a binlog service RPM on the host named in the task context, and uninstalls the same
 * package on rollback. The package comes straight from the context's RPM name when one is set.
 * Otherwise it is derived from the version of the binlog service on the first server of the binlog
 * cluster, the product edition and the target host's architecture. Both run and rollback share
 * that lookup, so rollback can resolve the package name even though run stores nothing back in the
 * context. Collaborators are fetched from the bean container on each call instead of being held in
 * fields.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.info.OcpBuildInfo;
import com.veldevel.ocp.core.info.OcpEdition;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.rpm.RpmPackageInfo;
import com.veldevel.ocp.core.util.rpm.RpmUtils;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class InstallBinlogRpmTask implements Subtask {

    @Override
    public String getName() {
        return "Install binlog rpm";
    }

    @Override
    public int getDefaultTimeout() {
        // One hour, i.e. 3600 seconds, because the download and the install both happen inside
        // this single step.
        return (int) TimeUnit.HOURS.toSeconds(1);
    }

    @Override
    public Context run(Context c) {
        Long hostId = ContextUtils.getHostId(c);
        String installPath = c.get(ContextKey.INSTALL_PATH);
        // get rpmName from Context or from SoftwarePackageService
        SoftwarePackageMeta softwarePackageMeta = getSoftwarePackageMetaFromContext(c);
        HostOperationService hostOperationService = BeanUtils.getBean(HostOperationService.class);
        // The resolved package metadata tells the host operation service what to fetch;
        // installPath is passed on exactly as read from the context.
        hostOperationService.downloadAndInstallRpm(hostId, softwarePackageMeta, installPath);
        return c;
    }

    /**
     * Resolves the package metadata for the host being added. A non-empty RPM name in the context
     * wins. Otherwise the file name is built from the cluster's existing binlog service version
     * plus this host's architecture, and the package is looked up by that name.
     */
    private SoftwarePackageMeta getSoftwarePackageMetaFromContext(Context c) {
        SoftwarePackageService softwarePackageService = BeanUtils.getBean(SoftwarePackageService.class);
        String rpmName = c.get(ContextKey.RPM_NAME);
        // isNotEmpty treats both null and "" as absent, so an empty name falls through to the
        // cluster-based derivation.
        if (StringUtils.isNotEmpty(rpmName)) {
            log.info("Binlog rpm package name: {}", rpmName);
            return softwarePackageService.nullSafeGetPackageByName(rpmName);
        }
        // If no rpm name in Context, get host info from BinlogCluster
        Long binlogClusterId = ContextUtils.getContextLongValue(c, ContextKey.BINLOG_CLUSTER_ID);
        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        BinlogClusterEntity binlogCluster = binlogDaoManager.nullSafeGetCluster(binlogClusterId);
        List<BinlogServerEntity> binlogServers = binlogCluster.getServers();
        // A cluster with no servers stops here with an IllegalArgumentException, before index 0 is
        // read below.
        Validate.isTrue(!binlogServers.isEmpty(), "Binlog cluster should have at least one server");
        // Only the first server's host is used as the version reference; other servers in the
        // cluster are not consulted.
        Long hostId = binlogServers.get(0).getHostId();
        HostEntity hostEntity = Beans.hostServiceManager().nullSafeGet(hostId);
        // Takes the first service of type BINLOG_SERVICE on that reference host; if there is none,
        // it throws an error carrying the cluster name.
        HostServiceEntity binlogServiceEntity = hostEntity.getServices()
                .stream()
                .filter(service -> HostServiceType.BINLOG_SERVICE.equals(service.getType()))
                .findFirst()
                .orElseThrow(() -> ExceptionUtils.newException(
                        ErrorCodes.BINLOG_CLUSTER_COMPUTE_HOST_SERVICE_NOT_FOUND,
                        binlogCluster.getName()));
        // The version string recorded on that service supplies both the short version and the
        // build number of the package to install, keeping the new host on the cluster's version.
        Version version = new Version(binlogServiceEntity.getVersion());
        // This is the host being added, taken from the context, which can differ from the
        // reference host; only its architecture is used below.
        Long hostIdToAdded = ContextUtils.getHostId(c);
        HostEntity hostToAdded = Beans.hostServiceManager().nullSafeGet(hostIdToAdded);
        OcpEdition ocpEdition = BeanUtils.getBean(OcpBuildInfo.class).getEdition();

        // Only the ENTERPRISE edition selects the enterprise package name; every other edition,
        // including a null edition (equals returns false), gets the CE package name.
        String packageName = OcpEdition.ENTERPRISE.equals(ocpEdition) ? RpmUtils.getBinlogPackageName()
                : RpmUtils.getBinlogCePackageName();
        RpmPackageInfo rpmPackageInfo =
                RpmPackageInfo.builder()
                        .name(packageName)
                        .version(version.getShortVersion())
                        .buildNumber(String.valueOf(version.getBuildNumber()))
                        .operatingSystem(RpmUtils.getDefaultOs())
                        .architecture(hostToAdded.getArchitecture())
                        .type(FileType.BINLOG_SERVICE_INSTALL_PACKAGE)
                        .build();
        // The file name is derived entirely by RpmPackageInfo from the fields set above, and it is
        // the key for the package lookup.
        rpmName = rpmPackageInfo.getFileName();
        log.info("Binlog rpm package name: {}", rpmName);
        return softwarePackageService.nullSafeGetPackageByName(rpmName);
    }

    @Override
    public Context rollback(Context c) {
        Long hostId = ContextUtils.getHostId(c);
        // Rollback mirrors run: it uses the context name if present, otherwise the same
        // derivation, so it targets the package run installed.
        String rpmName = c.get(ContextKey.RPM_NAME);
        if (StringUtils.isEmpty(rpmName)) {
            SoftwarePackageMeta softwarePackageMeta = getSoftwarePackageMetaFromContext(c);
            rpmName = softwarePackageMeta.getName();
        }
        // Uninstall takes the package name without the file suffix: a name ending in ".rpm" such
        // as "pkg.rpm" becomes "pkg", and a name without that suffix is left unchanged.
        String packageName = StringUtils.removeEnd(rpmName, ".rpm");

        HostOperationService hostOperationService = BeanUtils.getBean(HostOperationService.class);
        hostOperationService.uninstallRpm(hostId, packageName, null);
        return c;
    }

    /**
     * Nothing is tracked while running, so cancel has nothing to stop.
     */
    @Override
    public void cancel() {}
}
