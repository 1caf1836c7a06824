/*
 * Manages binlog servers on hosts and tenant binlog instances in binlog clusters. Host-level work
 * (dependency checks, deploy, upgrade, start, stop, cleanup) reads server and cluster records
 * through BinlogDaoManager and passes them to the host operation services. Tenant and instance
 * work builds a BinlogOperator for the given binlog cluster and sends it commands that use cluster
 * and tenant names taken from metadb. Each wait method polls one status check with a fixed-wait
 * retryer bounded by retryTimes and waitSeconds, and turns an exhausted retryer into an error
 * code. The validateAndModify methods read live process and instance state and write it back as
 * stored statuses.
 */
package com.veldevel.ocp.binlog.internal;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Predicates;
import com.veldevel.ocp.binlog.BinlogOperationManager;
import com.veldevel.ocp.binlog.BinlogOperatorFactory;
import com.veldevel.ocp.binlogsdk.model.BinlogInstance;
import com.veldevel.ocp.binlogsdk.model.ObTenantBinlogStatus;
import com.veldevel.ocp.binlogsdk.operator.BinlogOperator;
import com.veldevel.ocp.binlogsdk.param.CreateTenantBinlogInput;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.binlog.BinlogClusterMetadbInfo;
import com.veldevel.ocp.core.model.binlog.BinlogInstallAttributes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.rpm.RpmUtils;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.credential.CredentialService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BinlogOperationManagerImpl implements BinlogOperationManager {

    /**
     * Commands every binlog host must provide; checkBinlogDeps checks them in this order.
     */
    private static final List<String> DEP_COMMANDS = Arrays.asList("mysql", "diff", "jq");

    /**
     * Pause in seconds between polling attempts in every wait method below; it can be changed
     * through a package-level setter.
     */
    @Setter(AccessLevel.PACKAGE)
    private int waitSeconds = 3;
    /**
     * Maximum attempts per wait, first one included. With the defaults there are 1199 pauses of 3
     * s, so a wait gives up after about 3597 s plus the time the checks take.
     */
    @Setter(AccessLevel.PACKAGE)
    private int retryTimes = 1200;

    @Autowired
    private BinlogDaoManager binlogDaoManager;

    @Autowired
    private BinlogHostOperationService binlogHostOperationService;
    @Autowired
    private BinlogOperatorFactory binlogOperatorFactory;

    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private HostOperationService hostOperationService;
    @Autowired
    private CredentialService credentialService;

    /**
     * Fails on the first command that is absent, so the error names only that one; if both diff
     * and jq are missing, only diff is reported.
     */
    public void checkBinlogDeps(Long hostId) {
        for (String command : DEP_COMMANDS) {
            boolean exists = hostOperationService.commandExists(hostId, command);

            ExceptionUtils.require(exists, ErrorCodes.BINLOG_HOST_COMMAND_NOT_FOUND, hostId, command);
        }
    }

    /**
     * The metadb password is not read from the entity. It is fetched from the credential service
     * by the metadb cluster, tenant and user names just before deploying, and initSchema is passed
     * through unchanged.
     */
    public void deployBinlogServer(Long binlogServerId, boolean initSchema) {
        BinlogServerEntity serverEntity = binlogDaoManager.nullSafeGetServer(binlogServerId);
        BinlogClusterEntity clusterEntity = serverEntity.getCluster();
        BinlogInstallAttributes installAttributes = clusterEntity.getInstallAttributes();
        BinlogClusterMetadbInfo metadbInfo = clusterEntity.getMetadbInfo();

        String clusterName = metadbInfo.getClusterName();
        String tenantName = metadbInfo.getTenantName();
        String username = metadbInfo.getUsername();
        String password = credentialService.acquireObPassword(clusterName, tenantName, username);

        binlogHostOperationService.deployBinlogServer(serverEntity, installAttributes, metadbInfo, password, initSchema);
    }

    /**
     * Passes both the install path and the temporary upgrade path derived from it by
     * getUpgradePath to the host service.
     */
    @Override
    public void upgradeBinlogServer(Long binlogServerId) {
        BinlogServerEntity serverEntity = binlogDaoManager.nullSafeGetServer(binlogServerId);
        BinlogClusterEntity clusterEntity = serverEntity.getCluster();
        BinlogInstallAttributes installAttributes = clusterEntity.getInstallAttributes();

        String installPath = installAttributes.getInstallPath();
        String upgradePath = getUpgradePath(installPath);

        binlogHostOperationService.upgradeBinlogServer(serverEntity, installPath, upgradePath);
    }

    public void startBinlogServer(Long binlogServerId) {
        BinlogServerEntity serverEntity = binlogDaoManager.nullSafeGetServer(binlogServerId);
        BinlogClusterEntity clusterEntity = serverEntity.getCluster();
        Long hostId = serverEntity.getHostId();
        BinlogInstallAttributes installAttributes = clusterEntity.getInstallAttributes();
        binlogHostOperationService.startBinlogServer(hostId, installAttributes);
    }

    /**
     * Retries while the check returns false and also when it throws, so a host call that fails
     * temporarily does not end the wait. Only running out of attempts becomes
     * BINLOG_SERVER_PROCESS_NOT_STARTED.
     */
    @Override
    @SneakyThrows
    public void waitBinlogServerStarted(Long binlogServerId) {
        Retryer<Boolean> retryer = RetryerBuilder.<Boolean>newBuilder()
                .retryIfResult(Predicates.equalTo(false))
                .retryIfException()
                .withStopStrategy(StopStrategies.stopAfterAttempt(retryTimes))
                .withWaitStrategy(WaitStrategies.fixedWait(waitSeconds, TimeUnit.SECONDS))
                .build();
        try {
            retryer.call(() -> binlogServerProcessExists(binlogServerId));

        } catch (RetryException e) {
            ExceptionUtils.throwException(ErrorCodes.BINLOG_SERVER_PROCESS_NOT_STARTED);
        }
        log.info("binlog server (id={}) process started", binlogServerId);

    }

    /**
     * Same retryer as waitBinlogServerStarted with the predicate reversed: it keeps polling while
     * the process still exists.
     */
    @Override
    @SneakyThrows
    public void waitBinlogServerStopped(Long binlogServerId) {
        Retryer<Boolean> retryer = RetryerBuilder.<Boolean>newBuilder()
                .retryIfResult(Predicates.equalTo(true))
                .retryIfException()
                .withStopStrategy(StopStrategies.stopAfterAttempt(retryTimes))
                .withWaitStrategy(WaitStrategies.fixedWait(waitSeconds, TimeUnit.SECONDS))
                .build();
        try {
            retryer.call(() -> binlogServerProcessExists(binlogServerId));

        } catch (RetryException e) {
            ExceptionUtils.throwException(ErrorCodes.BINLOG_SERVER_PROCESS_NOT_STOPPED);
        }
        log.info("binlog server (id={}) process stopped", binlogServerId);
    }

    /**
     * Uninstalls both the standard and the CE binlog package by name, whichever one is installed,
     * and then deletes the files under installPath.
     */
    public void cleanBinlogServer(Long hostId, String installPath) {
        hostOperationService.uninstallRpm(hostId, RpmUtils.getBinlogPackageName(), null);
        hostOperationService.uninstallRpm(hostId, RpmUtils.getBinlogCePackageName(), null);
        binlogHostOperationService.cleanAllFiles(hostId, installPath);
    }

    /**
     * With installPath /opt/oblogproxy the RPMs are removed from
     * /opt/binlog-upgrade-temp/oblogproxy. The whole /opt/binlog-upgrade-temp directory is then
     * deleted, not only the oblogproxy folder inside it.
     */
    @Override
    public void uninstallAndCleanUpgradeRpm(Long binlogServerId) {
        BinlogServerEntity binlogServerEntity = binlogDaoManager.nullSafeGetServer(binlogServerId);
        String installPath = binlogServerEntity.getCluster().getInstallAttributes().getInstallPath();
        Long hostId = binlogServerEntity.getHostId();
        String upgradePath = getUpgradePath(installPath);
        String clearUpgradeDir = Paths.get(upgradePath).getParent().toString();
        hostOperationService.uninstallRpm(hostId, RpmUtils.getBinlogPackageName(), upgradePath);
        hostOperationService.uninstallRpm(hostId, RpmUtils.getBinlogCePackageName(), upgradePath);
        binlogHostOperationService.cleanBinlogDir(hostId, clearUpgradeDir);
    }

    /**
     * Only the host id is needed; the host service stops the binlog process on that host.
     */
    public void stopBinlogServer(Long binlogServerId) {
        BinlogServerEntity serverEntity = binlogDaoManager.nullSafeGetServer(binlogServerId);
        binlogHostOperationService.stopBinlogServer(serverEntity.getHostId());
    }

    /**
     * Reloads the server entity on every call, so each polling attempt in the wait methods gets a
     * fresh host lookup.
     */
    @Override
    public boolean binlogServerProcessExists(Long binlogServerId) {
        BinlogServerEntity serverEntity = binlogDaoManager.nullSafeGetServer(binlogServerId);
        boolean processExists = binlogHostOperationService.binlogServerProcessExists(serverEntity.getHostId());
        if (processExists) {
            log.info("logproxy process is exist.");
        } else {
            log.info("logproxy process is not exist.");
        }
        return processExists;
    }

    // The upgrade package is unpacked into a temporary directory beside the install directory.
    private String getUpgradePath(String installPath) {
        Path path = Paths.get(installPath);
        // installPath must have a parent; for a root path or a single-name relative path,
        // getParent returns null and resolve below throws NullPointerException.
        Path parentPath = path.getParent();
        Path upgradeDirRelative = Paths.get("binlog-upgrade-temp/oblogproxy");
        Path finalPath = parentPath.resolve(upgradeDirRelative);
        return finalPath.toString();
    }

    /**
     * Only credentials, start SCN, instance count and the disk and retention limits come from
     * input. The cluster name, tenant name and config URL are always taken from metadb, and any
     * such values in input are ignored.
     */
    @Override
    public void createTenantBinlogService(Long tenantId, Long binlogClusterId, CreateTenantBinlogInput input) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        String tenantName = tenantEntity.getName();
        Long clusterId = tenantEntity.getClusterId();
        String clusterName = tenantEntity.getObCluster().getName();

        ClusterInfo clusterInfo = clusterService.getClusterInfo(clusterId);
        String configUrl = clusterInfo.getConfigUrl();
        // A cluster without a config URL fails here with NullPointerException before any binlog
        // command is sent.
        Validate.notNull(configUrl, "configUrl should not be null");

        BinlogOperator operator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);

        operator.createTenantBinlog(CreateTenantBinlogInput.builder()
                .obClusterName(clusterName)
                .obTenantName(tenantName)
                .username(input.getUsername())
                .password(input.getPassword())
                .clusterUrl(configUrl)
                .startScn(input.getStartScn())
                .instanceCount(input.getInstanceCount())
                .binlogFileDiskSizeLimit(input.getBinlogFileDiskSizeLimit())
                .binlogFileReserveSeconds(input.getBinlogFileReserveSeconds())
                .build());
    }

    /**
     * The service counts as active as soon as the operator describes an instance for the cluster
     * and tenant pair; the instance's state is not checked.
     */
    @Override
    public boolean isTenantBinlogServiceActive(Long binlogClusterId, Long tenantId) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        String tenantName = tenantEntity.getName();
        String clusterName = tenantEntity.getObCluster().getName();
        BinlogOperator operator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);

        Optional<ObTenantBinlogStatus> optional = operator.describeBinlogInstance(clusterName, tenantName);
        return optional.isPresent();
    }

    /**
     * Returns true only for exactly one match whose state maps to RUNNING and whose convert flag
     * equals "Yes" in any case. For example, state RUNNING with convert flag "No" gives false, so
     * waitBinlogInstanceStarted keeps polling.
     */
    @Override
    public boolean isBinlogInstanceRunning(Long binlogClusterId, String instanceName) {
        BinlogOperator operator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);
        List<BinlogInstance> binlogInstances = operator.listInstancesByName(instanceName);
        // Zero or several instances with the name throw IllegalArgumentException; inside a wait
        // loop this counts as a failed attempt and is retried.
        Validate.isTrue(binlogInstances.size() == 1, String.format("Binlog instance (name = %s) should only have 1.", instanceName));
        BinlogInstance binlogInstance = binlogInstances.get(0);
        TenantBinlogServiceStatus currentStatus = TenantBinlogServiceStatus.fromValue(binlogInstance.getState());
        log.info("Instance name={}, state={}, convert_running={}", binlogInstance.getName(), binlogInstance.getState(), binlogInstance.getConvertRunning());
        return TenantBinlogServiceStatus.RUNNING.equals(currentStatus) && StringUtils.equalsIgnoreCase(binlogInstance.getConvertRunning(), "Yes");
    }

    /**
     * Both STOPPED and FAILED count as stopped, so a stop wait also ends when the instance has
     * failed.
     */
    @Override
    public boolean isBinlogInstanceStop(Long binlogClusterId, String instanceName) {
        BinlogOperator operator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);
        List<BinlogInstance> binlogInstances = operator.listInstancesByName(instanceName);
        Validate.isTrue(binlogInstances.size() == 1, String.format("Binlog instance (name = %s) should only have 1.", instanceName));
        BinlogInstance binlogInstance = binlogInstances.get(0);
        TenantBinlogServiceStatus currentStatus = TenantBinlogServiceStatus.fromValue(binlogInstance.getState());
        log.info("Instance name={}, state={}", binlogInstance.getName(), binlogInstance.getState());
        return EnumSet.of(TenantBinlogServiceStatus.STOPPED, TenantBinlogServiceStatus.FAILED).contains(currentStatus);
    }

    /**
     * Drops the binlog service by the tenant's OceanBase cluster and tenant names; binlogClusterId
     * only selects which operator sends the command.
     */
    @Override
    public void deleteTenantBinlogService(Long binlogClusterId, Long tenantId) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        String tenantName = tenantEntity.getName();
        String clusterName = tenantEntity.getObCluster().getName();

        BinlogOperator operator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);

        operator.dropTenantBinlog(clusterName, tenantName);
    }

    @Override
    public void startBinlogInstance(Long binlogClusterId, String instanceName) {
        BinlogOperator operator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);
        operator.startBinlogInstance(instanceName);
    }

    @Override
    public void stopBinlogInstance(Long binlogClusterId, String instanceName) {
        BinlogOperator operator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);
        operator.stopBinlogInstance(instanceName);
    }

    /**
     * Polls isBinlogInstanceRunning, so both the RUNNING state and the "Yes" convert flag are
     * needed before the wait ends.
     */
    @Override
    @SneakyThrows
    public void waitBinlogInstanceStarted(Long binlogClusterId, String instanceName) {
        Retryer<Boolean> retryer = RetryerBuilder.<Boolean>newBuilder()
                .retryIfResult(Predicates.equalTo(false))
                .retryIfException()
                .withStopStrategy(StopStrategies.stopAfterAttempt(retryTimes))
                .withWaitStrategy(WaitStrategies.fixedWait(waitSeconds, TimeUnit.SECONDS))
                .build();
        try {
            retryer.call(() -> isBinlogInstanceRunning(binlogClusterId, instanceName));

        } catch (RetryException e) {
            ExceptionUtils.throwException(ErrorCodes.BINLOG_INSTANCE_NOT_STARTED);
        }
        log.info("Binlog instance={} started", instanceName);
    }

    /**
     * The predicate retries on false because isBinlogInstanceStop returns true once the instance
     * is stopped or failed.
     */
    @Override
    @SneakyThrows
    public void waitBinlogInstanceStopped(Long binlogClusterId, String instanceName) {
        Retryer<Boolean> retryer = RetryerBuilder.<Boolean>newBuilder()
                .retryIfResult(Predicates.equalTo(false))
                .retryIfException()
                .withStopStrategy(StopStrategies.stopAfterAttempt(retryTimes))
                .withWaitStrategy(WaitStrategies.fixedWait(waitSeconds, TimeUnit.SECONDS))
                .build();
        try {
            retryer.call(() -> isBinlogInstanceStop(binlogClusterId, instanceName));

        } catch (RetryException e) {
            ExceptionUtils.throwException(ErrorCodes.BINLOG_INSTANCE_NOT_STOPPED);
        }
        log.info("Binlog instance={} stopped", instanceName);
    }

    /**
     * A Void retryer has no result to test, so only exceptions cause retries; the first listNodes
     * call that returns without throwing ends the wait.
     */
    @Override
    @SneakyThrows
    public void waitBinlogServerAvailable(Long binlogServerId) {
        Retryer<Void> retryer = RetryerBuilder.<Void>newBuilder()
                .retryIfException()
                .withStopStrategy(StopStrategies.stopAfterAttempt(retryTimes))
                .withWaitStrategy(WaitStrategies.fixedWait(waitSeconds, TimeUnit.SECONDS))
                .build();
        try {
            // SHOW NODES on the server is the reachability check. Its exception is logged and
            // rethrown so that the retryer counts the attempt and tries again.
            retryer.call(() -> {
                try {
                    binlogOperatorFactory.createBinlogServerOperator(binlogServerId).listNodes();
                    return null;
                } catch (Exception e) {
                    log.info("binlog server not accessible yet, error message: {}, retrying...", e.getMessage());
                    throw e;
                }
            });
        } catch (RetryException e) {
            ExceptionUtils.throwException(ErrorCodes.BINLOG_SERVER_NOT_ACCESSIBLE);
        }
    }

    /**
     * The cluster is marked STOPPED only when no server process is found, so an empty server list
     * also gives STOPPED. Each server status is written as soon as it is checked, so an exception
     * midway leaves the earlier servers updated and the cluster status unchanged.
     */
    @Override
    public void validateAndModifyAllStatusClusterAndServer(Long binlogClusterId, List<Long> binlogServerIds) {
        boolean stoppedCluster = true;
        for (Long serverId : binlogServerIds) {
            boolean serverProcessExists = binlogServerProcessExists(serverId);
            BinlogServerStatus curServerStatus = serverProcessExists ? BinlogServerStatus.RUNNING : BinlogServerStatus.STOPPED;
            binlogDaoManager.updateServerStatus(serverId, curServerStatus);
            log.info("Updated binlog server {} status to {}.", serverId, curServerStatus);
            if (serverProcessExists) {
                stoppedCluster = false;
            }
        }
        BinlogClusterStatus curClusterStatus = stoppedCluster ? BinlogClusterStatus.STOPPED : BinlogClusterStatus.RUNNING;
        binlogDaoManager.updateClusterStatus(binlogClusterId, curClusterStatus);
        log.info("Updated binlog cluster {} status to {}.", binlogClusterId, curClusterStatus);
    }

    @Override
    public void validateAndModifyStatusInstance(Long binlogClusterId, List<String> instanceNames) {
        instanceNames.forEach(instanceName -> {
            boolean binlogInstanceRunning = isBinlogInstanceRunning(binlogClusterId, instanceName);
            TenantBinlogServiceStatus tenantBinlogServiceStatus = binlogInstanceRunning ? TenantBinlogServiceStatus.RUNNING : TenantBinlogServiceStatus.STOPPED;
            binlogDaoManager.updateBinlogInstanceStatus(instanceName, binlogClusterId, tenantBinlogServiceStatus);
            log.info("Updated binlog instance {} status to {}.", instanceName, tenantBinlogServiceStatus);
        });
    }

    /**
     * Servers and the cluster are updated first; if that step throws, no instance status is
     * updated.
     */
    @Override
    public void validateAndModifyAllStatus(Long binlogClusterId, List<Long> binlogServerIds, List<String> instanceNames) {
        validateAndModifyAllStatusClusterAndServer(binlogClusterId, binlogServerIds);
        validateAndModifyStatusInstance(binlogClusterId, instanceNames);
    }
}
