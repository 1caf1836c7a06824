/*
 * Reconciles stored binlog instance rows with what a BinlogOperator reports, one tenant binlog
 * service at a time. syncInstances walks each service of a binlog cluster and calls
 * updateInstanceInfo, which loads the service, cluster and tenant rows and asks the operator for
 * live instances, the current master and each instance's dumps. It then inserts, updates and
 * deletes instance rows, and last repoints the service row.
 */
package com.veldevel.ocp.binlog.internal;

import com.veldevel.ocp.binlog.BinlogOperatorFactory;
import com.veldevel.ocp.binlogsdk.model.BinlogInstance;
import com.veldevel.ocp.binlogsdk.model.ObTenantBinlogStatus;
import com.veldevel.ocp.binlogsdk.operator.BinlogOperator;
import com.veldevel.ocp.common.lang.pattern.Quietly;
import com.veldevel.ocp.core.constant.binlog.BinlogInstanceRole;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceInfo;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Copies the binlog service's live view of a tenant's binlog instances into the binlog_instance
 * rows: new instances are added, vanished ones removed, and ip, role (master from SHOW BINLOG
 * STATUS), dump count and status refreshed. The service row is pointed at the master instance.
 * A status an operation is still settling (e.g. STARTING) is left for that operation.
 */
@Slf4j
@Service
public class BinlogInstanceSyncService {

    /**
     * Metadb access for binlog clusters, tenant binlog services and instance rows, used for every
     * read and write here.
     */
    @Autowired
    private BinlogDaoManager binlogDaoManager;

    @Autowired
    private BinlogOperatorFactory binlogOperatorFactory;

    /**
     * Used only to resolve the tenant's name and its Ob cluster's name, which the operator needs.
     */
    @Autowired
    private TenantDaoManager tenantDaoManager;

    /**
     * Syncs every tenant binlog service of the binlog cluster.
     */
    public void syncInstances(Long binlogClusterId) {
        // Tenants are synced one after another with no catch, so an exception for one tenant stops
        // the loop and the later tenants are not synced in that call.
        for (ObTenantBinlogServiceEntity service : binlogDaoManager.listTenantBinlogServicesByBinlogClusterId(
                binlogClusterId)) {
            updateInstanceInfo(binlogClusterId, service.getTenantId());
        }
    }

    /**
     * The service row is found by tenantId alone; binlogClusterId picks the cluster row stored on
     * new instances and the operator that is queried.
     */
    public void updateInstanceInfo(Long binlogClusterId, Long tenantId) {
        ObTenantBinlogServiceEntity service = binlogDaoManager.nullSafeGetTenantBinlogService(tenantId);
        BinlogClusterEntity cluster = binlogDaoManager.nullSafeGetCluster(binlogClusterId);
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        // The operator identifies a tenant by Ob cluster name and tenant name, not by ids.
        String obClusterName = tenant.getObCluster().getName();
        String tenantName = tenant.getName();

        // A new operator per call, used for the instance list, the master lookup and each dump
        // listing.
        BinlogOperator operator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);
        List<BinlogInstance> liveInstances = operator.listInstancesForTenant(obClusterName, tenantName);
        // When describeBinlogInstance gives an empty Optional, masterName is null: every live
        // instance then gets SLAVE and the service's instance name is left as it is.
        String masterName = operator.describeBinlogInstance(obClusterName, tenantName)
                .map(ObTenantBinlogStatus::getBinlogInstanceId).orElse(null);

        // Stored rows keyed by instance name; if two rows share a name the first is kept, and the
        // second is then neither updated nor deleted by this sync.
        Map<String, BinlogInstanceEntity> stored = binlogDaoManager.listBinlogInstancesByServiceId(service.getId())
                .stream().collect(Collectors.toMap(BinlogInstanceEntity::getInstanceName, Function.identity(),
                        (a, b) -> a));
        for (BinlogInstance live : liveInstances) {
            // Objects.equals copes with a null masterName and yields SLAVE; with master i1 and
            // live instances i1 and i2, i1 gets MASTER and i2 SLAVE.
            BinlogInstanceRole role = Objects.equals(live.getName(), masterName)
                    ? BinlogInstanceRole.MASTER : BinlogInstanceRole.SLAVE;
            // UNAVAILABLE is the fallback given to Quietly.callOrElse for converting the live
            // state.
            TenantBinlogServiceStatus liveStatus = Quietly.callOrElse(
                    () -> TenantBinlogServiceStatus.fromValue(live.getState()), TenantBinlogServiceStatus.UNAVAILABLE);
            // The fallback here is null, and that null is later written over any count the stored
            // info already held.
            Integer dumpCount = Quietly.callOrElse(() -> operator.listDumps(live.getName()).size(), null);
            BinlogInstanceEntity entity = stored.get(live.getName());
            // Unknown name: a new row is inserted with the live ip, role and status, and continue
            // skips the update branch below.
            if (entity == null) {
                // Only the dump count is set, so every other info field starts empty.
                BinlogInstanceInfo info = BinlogInstanceInfo.builder().dumpCount(dumpCount).build();
                binlogDaoManager.save(BinlogInstanceEntity.builder()
                        .binlogCluster(cluster)
                        .obTenantBinlogService(service)
                        .instanceName(live.getName())
                        .ip(live.getIp())
                        .role(role)
                        .status(liveStatus)
                        .binlogInstanceInfoJson(com.veldevel.ocp.common.json.JsonUtils.toJsonString(info))
                        .build());
                log.info("Binlog instance {} of tenant {} added, ip={}, role={}", live.getName(), tenantId,
                        live.getIp(), role);
                continue;
            }
            // ip, role and status are written only when they differ; the info JSON is rewritten on
            // every sync even if the count is unchanged.
            if (!Objects.equals(entity.getIp(), live.getIp())) {
                binlogDaoManager.updateBinlogInstanceIp(entity.getId(), live.getIp());
            }
            if (entity.getRole() != role) {
                binlogDaoManager.updateBinlogInstanceRole(entity.getId(), role);
            }
            // A stored status with isOperation true is kept, whatever the live state; a null
            // stored status is always replaced by the live one.
            if (entity.getStatus() == null || !entity.getStatus().isOperation()) {
                binlogDaoManager.updateBinlogInstanceStatus(entity.getId(), liveStatus);
            }
            // A row without info gets a fresh object, so afterwards it holds only the dump count.
            BinlogInstanceInfo info = entity.getBinlogInstanceInfo();
            if (info == null) {
                info = new BinlogInstanceInfo();
            }
            info.setDumpCount(dumpCount);
            binlogDaoManager.updateBinlogInstanceInfo(entity.getId(), info);
        }

        // Names of live instances; each stored row whose name is not among them is deleted.
        Set<String> liveNames = liveInstances.stream().map(BinlogInstance::getName).collect(Collectors.toSet());
        stored.values().stream()
                .filter(entity -> !liveNames.contains(entity.getInstanceName()))
                .forEach(entity -> {
                    binlogDaoManager.deleteBinlogInstance(entity.getId());
                    log.info("Binlog instance {} of tenant {} no longer exists, removed", entity.getInstanceName(),
                            tenantId);
                });

        // Repointed only when a master is known and differs from the stored name; a null master
        // never clears it.
        if (masterName != null && !masterName.equals(service.getBinlogInstanceName())) {
            binlogDaoManager.updateTenantBinlogServiceInstanceName(tenantId, masterName);
        }
        log.info("Binlog instances of tenant {} synced, instances={}, master={}", tenantId, liveNames, masterName);
    }
}
