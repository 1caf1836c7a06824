/*
 * Restarts every binlog instance serving one tenant in a binlog cluster, each by a stop, a wait
 * until stopped, a start and a wait until started. A single instance is simply restarted. With
 * several, all standbys restart first, the first standby becomes master, and the old master
 * restarts last, so the master role always sits on a running instance. Rollback starts any of the
 * tenant's instances found stopped. The tenant id and BINLOG_CLUSTER_ID come from the context.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.BinlogOperatorFactory;
import com.veldevel.ocp.binlog.internal.BinlogOperationManagerImpl;
import com.veldevel.ocp.binlogsdk.model.BinlogInstance;
import com.veldevel.ocp.binlogsdk.model.ObTenantBinlogStatus;
import com.veldevel.ocp.binlogsdk.operator.BinlogOperator;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RestartBinlogInstanceTask implements Subtask {

    @Override
    public String getName() {
        return "Restart binlog instance";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = ContextUtils.getTenantId(ctx);
        Long binlogClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.BINLOG_CLUSTER_ID);
        TenantDaoManager tenantDaoManager = BeanUtils.getBean(TenantDaoManager.class);
        // Instances are listed by OB cluster name and tenant name, so both are read from the
        // tenant entity first.
        ObTenantEntity obTenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        String obClusterName = obTenantEntity.getObCluster().getName();
        String tenantName = obTenantEntity.getName();
        BinlogOperatorFactory binlogOperatorFactory = BeanUtils.getBean(BinlogOperatorFactory.class);
        BinlogOperator binlogOperator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);
        List<BinlogInstance> binlogInstances = binlogOperator.listInstancesForTenant(obClusterName, tenantName);
        // A tenant with no instance fails here with BINLOG_TENANT_SERVICE_INSTANCE_NAME_NOT_FOUND.
        // This also ensures get(0) in the single case always has an element.
        ExceptionUtils.require(!binlogInstances.isEmpty(),
                ErrorCodes.BINLOG_TENANT_SERVICE_INSTANCE_NAME_NOT_FOUND, tenantName);
        log.info("Starting to restart binlog instances for tenant: {}", tenantName);
        // More than one instance takes the master-switch path; exactly one is restarted directly.
        if (isMultiReplicate(binlogInstances)) {
            handleMultiReplicaCase(binlogInstances, binlogOperator, obClusterName, tenantName, binlogClusterId);
        } else {
            handleSingleReplicaCase(binlogInstances.get(0), binlogOperator, binlogClusterId);
        }
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // Rollback reads the instance list again instead of reusing anything from run. It starts
        // and waits on only those instances that isBinlogInstanceStop reports as stopped, leaving
        // running ones alone. For example, an instance left stopped between its stop and start in
        // run is started here.
        Long tenantId = ContextUtils.getTenantId(ctx);
        Long binlogClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.BINLOG_CLUSTER_ID);
        BinlogOperatorFactory binlogOperatorFactory = BeanUtils.getBean(BinlogOperatorFactory.class);
        BinlogOperationManagerImpl binlogOperationManager = BeanUtils.getBean(BinlogOperationManagerImpl.class);
        TenantDaoManager tenantDaoManager = BeanUtils.getBean(TenantDaoManager.class);
        BinlogOperator binlogOperator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);
        ObTenantEntity obTenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        String obClusterName = obTenantEntity.getObCluster().getName();
        String tenantName = obTenantEntity.getName();
        List<BinlogInstance> binlogInstances = binlogOperator.listInstancesForTenant(obClusterName, tenantName);
        for (BinlogInstance binlogInstance : binlogInstances) {
            if (binlogOperationManager.isBinlogInstanceStop(binlogClusterId, binlogInstance.getName())) {
                log.info("Start binlog instance={}, tenantId={}", binlogInstance.getName(), tenantId);
                binlogOperator.startBinlogInstance(binlogInstance.getName());
                log.info("Wait binlog instance={} Start, tenantId={}", binlogInstance.getName(), tenantId);
                binlogOperationManager.waitBinlogInstanceStarted(binlogClusterId, binlogInstance.getName());
            }
        }
        return ctx;
    }

    /**
     * Standbys restart while the master keeps serving, the master role then moves to an already
     * restarted standby, and only then is the old master stopped and started. Example: with A as
     * master and B, C as standbys, the order is restart B, restart C, switch master to B, restart
     * A.
     */
    private void handleMultiReplicaCase(List<BinlogInstance> binlogInstances, BinlogOperator binlogOperator,
            String obClusterName, String tenantName, Long binlogClusterId) {
        String instanceNames =
                binlogInstances.stream().map(BinlogInstance::getName).collect(Collectors.joining(", "));
        log.info("Restart multiple binlog instances for tenant: {}, instances: {}", tenantName, instanceNames);
        BinlogInstance currentMasterInstance = findCurrentMasterInstance(binlogInstances, binlogOperator);
        String currentMasterInstanceName = currentMasterInstance.getName();
        log.info("Current master instance for tenant {}: {}", tenantName, currentMasterInstanceName);
        // Names are compared ignoring case when removing the master from the standby list.
        List<String> standByInstanceNames = binlogInstances.stream()
                .map(BinlogInstance::getName)
                .filter(name -> !name.equalsIgnoreCase(currentMasterInstanceName))
                .collect(Collectors.toList());
        log.info("Standby instances for tenant {}: {}", tenantName, String.join(", ", standByInstanceNames));
        standByInstanceNames
                .forEach(standByInstanceName -> restartBinlogInstance(binlogOperator, standByInstanceName,
                        binlogClusterId));
        // the first one will be new master instance
        String newMasterInstanceName = standByInstanceNames.get(0);
        log.info("Switched master binlog instance from {} to {}.",
                currentMasterInstanceName, newMasterInstanceName);
        binlogOperator.switchMasterInstance(newMasterInstanceName, obClusterName, tenantName, true);
        restartBinlogInstance(binlogOperator, currentMasterInstanceName, binlogClusterId);
        log.info("Completed restarting instances for tenant: {}, new master: {}", tenantName, newMasterInstanceName);
    }

    /**
     * The master is the instance whose name equals the binlog instance id that
     * describeBinlogInstance reports; the cluster and tenant names come from the first instance
     * only. An absent description or no matching name raises
     * BINLOG_TENANT_SERVICE_MASTER_NOT_FOUND with "cluster:tenant" in the message. The match here
     * is exact, while the standby filter ignores case.
     */
    private BinlogInstance findCurrentMasterInstance(List<BinlogInstance> instances, BinlogOperator binlogOperator) {
        String clusterName = instances.get(0).getObCluster();
        String tenantName = instances.get(0).getObTenant();
        ObTenantBinlogStatus binlogStatus = binlogOperator.describeBinlogInstance(clusterName, tenantName)
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.BINLOG_TENANT_SERVICE_MASTER_NOT_FOUND,
                        clusterName + ":" + tenantName));
        return instances.stream()
                .filter(instance -> binlogStatus.getBinlogInstanceId().equals(instance.getName()))
                .findFirst()
                .orElseThrow(() -> ExceptionUtils.newException(
                        ErrorCodes.BINLOG_TENANT_SERVICE_MASTER_NOT_FOUND,
                        clusterName + ":" + tenantName));
    }

    private void handleSingleReplicaCase(BinlogInstance binlogInstance, BinlogOperator binlogOperator,
            Long binlogClusterId) {
        restartBinlogInstance(binlogOperator, binlogInstance.getName(), binlogClusterId);
        log.info("Restarted single binlog instance: {}", binlogInstance.getName());
    }

    /**
     * Each wait follows its command, so start is not issued while the instance is still stopping,
     * and the caller moves on only once the instance is reported started. Anything thrown here
     * ends run, leaving later instances unrestarted.
     */
    private void restartBinlogInstance(BinlogOperator binlogOperator, String instanceName, Long binlogClusterId) {
        log.info("Restart instance: {}", instanceName);
        BinlogOperationManagerImpl binlogOperationManager = BeanUtils.getBean(BinlogOperationManagerImpl.class);
        log.info("Stop binlog instance={}", instanceName);
        binlogOperator.stopBinlogInstance(instanceName);
        binlogOperationManager.waitBinlogInstanceStopped(binlogClusterId, instanceName);
        log.info("Start binlog instance={}", instanceName);
        binlogOperator.startBinlogInstance(instanceName);
        binlogOperationManager.waitBinlogInstanceStarted(binlogClusterId, instanceName);
    }

    /**
     * The path is chosen by list size alone: above one means multi-replica.
     */
    private boolean isMultiReplicate(List<BinlogInstance> binlogInstances) {
        return binlogInstances.size() > 1;
    }

    @Override
    public void cancel() {}

    @Override
    public boolean prohibitRollback() {
        return true;
    }

}
