/*
 * Declares the binlog actions below the service layer, all returning void or boolean. Server calls
 * take a binlog server id. Tenant binlog service calls take a tenant id and a binlog cluster id.
 * Instance calls take a binlog cluster id plus an instance name, and instance start and stop each
 * have a matching wait method.
 */
package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlogsdk.param.CreateTenantBinlogInput;

import java.util.List;

public interface BinlogOperationManager {

    void startBinlogServer(Long id);

    /**
     * Only reports the process state, whereas the next call waits.
     */
    boolean binlogServerProcessExists(Long id);

    void waitBinlogServerAvailable(Long id);

    void upgradeBinlogServer(Long binlogServerId);

    void waitBinlogServerStarted(Long binlogServerId);

    void waitBinlogServerStopped(Long binlogServerId);

    void uninstallAndCleanUpgradeRpm(Long binlogServerId);

    /**
     * Takes the tenant id first, while the check and delete below take the binlog cluster id
     * first, so mind the argument order.
     */
    void createTenantBinlogService(Long tenantId, Long binlogClusterId, CreateTenantBinlogInput input);

    boolean isTenantBinlogServiceActive(Long binlogClusterId, Long tenantId);

    boolean isBinlogInstanceRunning(Long binlogClusterId, String instanceName);

    boolean isBinlogInstanceStop(Long binlogClusterId, String instanceName);

    void deleteTenantBinlogService(Long binlogClusterId, Long tenantId);

    void startBinlogInstance(Long binlogClusterId, String instanceName);

    void stopBinlogInstance(Long binlogClusterId, String instanceName);

    void waitBinlogInstanceStarted(Long binlogClusterId, String instanceName);

    void waitBinlogInstanceStopped(Long binlogClusterId, String instanceName);

    void validateAndModifyAllStatusClusterAndServer(Long binlogClusterId, List<Long> binlogServerIds);

    void validateAndModifyStatusInstance(Long binlogClusterId, List<String> instanceNames);

    /**
     * Combines the parameters of the two methods above: server ids and instance names together.
     */
    void validateAndModifyAllStatus(Long binlogClusterId, List<Long> binlogServerIds, List<String> instanceNames);
}
