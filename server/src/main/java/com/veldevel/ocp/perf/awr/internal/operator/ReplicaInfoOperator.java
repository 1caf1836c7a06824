/*
 * Records per-server, per-tenant data size and replica counts for one snapshot by reading unit
 * statistics through a stats operator built for the cluster. generateSnapshot gathers the
 * cluster's tenant ids and picks a reader by cluster version. The older reader maps per-unit
 * partition stats with leader and total replica counts; the newer one maps per-unit disk usage
 * only. Both keep only rows of the cluster's known tenants, stamp them with cluster and snapshot
 * data from the context, and save them in one batch.
 */
package com.veldevel.ocp.perf.awr.internal.operator;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obsdk.operator.StatsOperator;
import com.veldevel.ocp.obsdk.operator.stats.model.ObUnitPartitionStats;
import com.veldevel.ocp.obsdk.operator.stats.model.ObUnitStats;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.perf.awr.access.ObHistReplicaAccess;
import com.veldevel.ocp.perf.awr.entity.ObHistReplicaEntity;
import com.veldevel.ocp.perf.sql.diag.internal.GenerateSnapshotContext;
import com.veldevel.ocp.perf.sql.diag.internal.operator.ImmediateSnapshotItemOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component("ReplicaInfoOperator")
public class ReplicaInfoOperator implements ImmediateSnapshotItemOperator {

    @Autowired
    private SystemObOperatorFactory sysObOperatorFactory;
    @Autowired
    private ObHistReplicaAccess histReplicaRepository;

    @Override
    public String name() {
        return "ReplicaInfoOperator";
    }

    @Override
    public void generateSnapshot(GenerateSnapshotContext context) {
        ObClusterEntity clusterEntity = context.clusterEntity;
        // The stats operator is built from the cluster's internal id, while the rows below also
        // record the separate ob cluster id.
        StatsOperator statsOperator = sysObOperatorFactory.createStatsOperator(clusterEntity.getId());

        // Only tenants listed on the cluster entity survive the filters below; stats rows for any
        // other tenant id are dropped. Each contains check scans this list.
        List<Long> tenantIds = clusterEntity.getTenants().stream()
                .map(ObTenantEntity::getObTenantId).collect(Collectors.toList());

        if (ObSdkUtils.versionAfter(clusterEntity.getObVersion(), "4.0.0.0")) {
            generateSnapshotAfterV4(statsOperator, tenantIds, context);
        } else {
            generateSnapshotBeforeV4(statsOperator, tenantIds, context);
        }
    }

    /**
     * Required size becomes the row's data size, and leader and total replica counts are copied
     * per unit; saveAll is called even when the filter leaves nothing.
     */
    private void generateSnapshotBeforeV4(StatsOperator statsOperator,
            List<Long> tenantIds, GenerateSnapshotContext context) {
        List<ObUnitPartitionStats> unitPartitionStats = statsOperator.allUnitPartitionStats();
        List<ObHistReplicaEntity> obHistReplicaEntities = unitPartitionStats.stream()
                .filter(stat -> tenantIds.contains(stat.getObTenantId()))
                .map(stat -> ObHistReplicaEntity.builder()
                        .dataSize(stat.getRequiredSize())
                        .endIntervalTime(context.endIntervalTime)
                        .ipAddress(stat.getServerIp())
                        .leaderCount(stat.getLeaderReplicaCount())
                        .obTenantId(stat.getObTenantId())
                        .replicaCount(stat.getTotalReplicaCount())
                        .snapshotId(context.snapshotId)
                        .clusterId(context.clusterEntity.getId())
                        .obClusterId(context.clusterEntity.getObClusterId())
                        .clusterName(context.clusterEntity.getName())
                        .build())
                .collect(Collectors.toList());
        histReplicaRepository.saveAll(obHistReplicaEntities);
    }

    /**
     * Unit stats supply data disk in use as the data size but no replica figures, so leaderCount
     * and replicaCount are set to -1 instead of a count.
     */
    private void generateSnapshotAfterV4(StatsOperator statsOperator, List<Long> tenantIds,
            GenerateSnapshotContext context) {
        List<ObUnitStats> unitStats = statsOperator.allUnitStats();
        List<ObHistReplicaEntity> obHistReplicaEntities = unitStats.stream()
                .filter(stat -> tenantIds.contains(stat.getTenantId()))
                .map(stat -> ObHistReplicaEntity.builder()
                        .dataSize(stat.getDataDiskInUse())
                        .obTenantId(stat.getTenantId())
                        .snapshotId(context.snapshotId)
                        .ipAddress(stat.getSvrIp())
                        .clusterId(context.clusterEntity.getId())
                        .obClusterId(context.clusterEntity.getObClusterId())
                        .clusterName(context.clusterEntity.getName())
                        .endIntervalTime(context.endIntervalTime)
                        .leaderCount(-1L)
                        .replicaCount(-1L)
                        .build())
                .collect(Collectors.toList());
        histReplicaRepository.saveAll(obHistReplicaEntities);
    }

}
