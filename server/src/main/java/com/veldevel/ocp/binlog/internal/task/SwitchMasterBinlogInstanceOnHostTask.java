/*
 * Moves the master role away from the binlog instances that run on one binlog server host. It
 * finds the host IP from the server record, builds an operator for the binlog cluster, and lists
 * all of the cluster's instances. It keeps those instances on that IP that the operator reports as
 * master for their tenant. All instances are grouped by a cluster-and-tenant key, and the filter
 * and the switch loop share this grouping. For each master whose tenant has more than one
 * instance, it asks for a non-forced switch to an instance on another host. If no such instance
 * exists, that master is left in place without error.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.BinlogOperatorFactory;
import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.binlogsdk.model.BinlogInstance;
import com.veldevel.ocp.binlogsdk.model.ObTenantBinlogStatus;
import com.veldevel.ocp.binlogsdk.operator.BinlogOperator;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Find master binlog instances on the host, and switch master to another instance of the same tenant if one exists.
 */
@Slf4j
public class SwitchMasterBinlogInstanceOnHostTask implements Subtask {

    @Override
    public String getName() {
        return "Switch master binlog instance on host";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        Long binlogServerId = ContextUtils.getBinlogServerId(ctx);
        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        BinlogServerEntity binlogServerEntity = binlogDaoManager.nullSafeGetServer(binlogServerId);

        BinlogOperatorFactory binlogOperatorFactory = BeanUtils.getBean(BinlogOperatorFactory.class);
        BinlogOperator operator;
        // The cluster id is read from the context, not from the server entity.
        Long binlogClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.BINLOG_CLUSTER_ID);
        // Any failure to build an operator is reported as the cluster status being UNAVAILABLE
        // instead of the expected RUNNING. The service name from the context is included in that
        // error.
        try {
            operator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);
        } catch (Exception e) {
            log.warn("No available binlog server in cluster (id={}) for switch master. error={}", binlogClusterId,
                    e.getMessage());
            ExceptionUtils.throwException(ErrorCodes.BINLOG_CLUSTER_STATUS_INVALID,
                    ctx.get(ContextKey.SERVICE_NAME), BinlogClusterStatus.UNAVAILABLE, "RUNNING");
            // The compiler cannot tell that throwException always throws, so without this return
            // the variable operator would not be definitely assigned after the catch.
            return ctx;
        }

        List<BinlogInstance> allInstances = operator.listAllInstances();
        // Instances count as on this host when their IP equals the server's IP, ignoring case.
        List<BinlogInstance> allInstancesOnHost =
                allInstances.stream().filter(instance -> StringUtils.equalsIgnoreCase(binlogServerEntity.getIp(),
                                instance.getIp()))
                        .collect(Collectors.toList());
        // isMasterInstance queries the tenant's binlog status once for each instance on the host.
        List<BinlogInstance> masterInstances = allInstancesOnHost.stream()
                .filter(instance -> isMasterInstance(instance, operator)).collect(Collectors.toList());
        log.info("These master binlog instances exist on the host {} : {}.", binlogServerEntity.getIp(),
                masterInstances.stream().map(BinlogInstance::getName).collect(Collectors.toList()));

        // The key joins cluster and tenant, so cluster c1 and tenant t1 give "c1|t1". It holds
        // instances from every host, the master included.
        Map<String, List<BinlogInstance>> instanceMap =
                allInstances.stream().collect(Collectors.groupingBy(instance -> instance.getObCluster() + "|"
                        + instance.getObTenant()));
        List<BinlogInstance> toBeSwitchedInstances =
                masterInstances.stream().filter(instance -> {
                    String obClusterName = instance.getObCluster();
                    String obTenantName = instance.getObTenant();
                    // A size of 1 means the master is the tenant's only instance, with no
                    // candidate to switch to, so it is dropped here. The fallback to an empty list
                    // only guards the lookup.
                    return instanceMap.getOrDefault(obClusterName + "|" + obTenantName, new ArrayList<>())
                            .size() > 1;
                }).collect(Collectors.toList());
        log.info("These binlog instances need to switch master: {}",
                toBeSwitchedInstances.stream().map(BinlogInstance::getName).collect(Collectors.toList()));

        for (BinlogInstance instance : toBeSwitchedInstances) {
            String obClusterName = instance.getObCluster();
            String obTenantName = instance.getObTenant();
            String currentInstanceName = instance.getName();

            // The key is sure to exist, because the same key passed the size check above.
            List<BinlogInstance> instances = instanceMap.get(obClusterName + "|" + obTenantName);
            // Any other instance of the same tenant on another host is chosen.
            Optional<BinlogInstance> newMasterInstance = instances.stream()
                    .filter(i -> !StringUtils.equalsIgnoreCase(currentInstanceName, i.getName()))
                    .filter(i -> !StringUtils.equalsIgnoreCase(binlogServerEntity.getIp(), i.getIp())).findAny();
            // If every other instance of the tenant is on this same host, nothing is found and the
            // master stays where it is.
            if (newMasterInstance.isPresent()) {
                String newMasterInstanceName = newMasterInstance.get().getName();
                // The last argument is the force flag, which SwitchMasterBinlogInstanceTask fills
                // from the context. Here it is always false, and the result is not polled or
                // confirmed afterwards.
                operator.switchMasterInstance(newMasterInstanceName, obClusterName, obTenantName, false);
                log.info("Switch master binlog instance, from={}, to={}.",
                        currentInstanceName, newMasterInstanceName);
            }
        }
        log.info("Switch master binlog instance on host done.");
        return ctx;
    }

    /**
     * An instance is master when its tenant's binlog status names it as the binlog instance id,
     * compared ignoring case. An absent status means it is not master.
     */
    private boolean isMasterInstance(
            BinlogInstance currentInstance, BinlogOperator operator) {
        String obClusterName = currentInstance.getObCluster();
        String obTenantName = currentInstance.getObTenant();
        Optional<ObTenantBinlogStatus> obTenantBinlogStatus =
                operator.describeBinlogInstance(obClusterName, obTenantName);
        return obTenantBinlogStatus.isPresent() && StringUtils.equalsIgnoreCase(
                currentInstance.getName(), obTenantBinlogStatus.get().getBinlogInstanceId());
    }

    @Override
    public Context rollback(Context ctx) {
        log.info("Do nothing when rollback.");
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
