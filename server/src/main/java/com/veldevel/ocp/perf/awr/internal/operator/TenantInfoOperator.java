/*
 * Writes one history row per tenant of a cluster for a snapshot, describing its locality, mode,
 * primary zone, unit configuration and server list. generateSnapshot asks a stats operator created
 * for the cluster for the statistics of all units once. TenantUtils then derives each tenant's
 * unit configuration and server list strings from that shared list, and all rows are saved
 * together.
 */
package com.veldevel.ocp.perf.awr.internal.operator;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obsdk.operator.StatsOperator;
import com.veldevel.ocp.obsdk.operator.stats.model.ObUnitStats;
import com.veldevel.ocp.perf.awr.access.ObHistTenantAccess;
import com.veldevel.ocp.perf.sql.diag.entity.ObHistTenantEntity;
import com.veldevel.ocp.perf.sql.diag.internal.GenerateSnapshotContext;
import com.veldevel.ocp.perf.sql.diag.internal.operator.ImmediateSnapshotItemOperator;
import com.veldevel.ocp.perf.sql.util.TenantUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component("TenantInfoSnapshotOperator")
public class TenantInfoOperator implements ImmediateSnapshotItemOperator {
    @Autowired
    private ObHistTenantAccess tenantRepository;

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    @Override
    public String name() {
        return "TenantInfoSnapshotOperator";
    }

    @Override
    public void generateSnapshot(GenerateSnapshotContext context) {
        ObClusterEntity clusterEntity = context.clusterEntity;
        StatsOperator statsOperator = systemObOperatorFactory.createStatsOperator(clusterEntity.getId());
        // allUnitStats is called once here, and the same list is passed to TenantUtils for every
        // tenant.
        List<ObUnitStats> unitResourceStats = statsOperator.allUnitStats();
        // Each row takes the context's snapshot id and interval end time, so all tenants of one
        // snapshot share them. A cluster with no tenants gives an empty list and an empty saveAll.
        List<ObHistTenantEntity> histTenantEntities = clusterEntity.getTenants().stream().map(
                obTenantEntity -> ObHistTenantEntity.builder()
                        .clusterId(context.clusterEntity.getId())
                        .endIntervalTime(context.endIntervalTime)
                        .locality(obTenantEntity.getLocality())
                        .mode(obTenantEntity.getMode())
                        .name(obTenantEntity.getName())
                        .obTenantId(obTenantEntity.getObTenantId())
                        .primaryZone(obTenantEntity.getPrimaryZone())
                        .snapshotId(context.snapshotId)
                        .unitConfigStr(TenantUtils.getUnitConfigStr(unitResourceStats, obTenantEntity.getObTenantId()))
                        .serverListStr(TenantUtils.getTenantServerListStr(unitResourceStats, obTenantEntity))
                        .build()).collect(Collectors.toList());
        // Rows are saved only after every tenant has been mapped, so a failure while building any
        // row stores none of them.
        tenantRepository.saveAll(histTenantEntities);
        log.info("ob_hist_tenant snapshot generate data success, clusterName = {}, snapshotId = {}, endIntervalTime = {}",
                clusterEntity.getName(), context.snapshotId, context.endIntervalTime);
    }
}
