/*
 * Records one history row per server of a cluster for a snapshot. generateSnapshot maps each
 * server of the cluster entity to an ObHistServerEntity and takes its root-server role from the
 * cluster's root-server JSON. It then stamps every row with the context's snapshot id and interval
 * end time. fillServerResource copies CPU, memory and disk figures from the cluster's resource
 * statistics onto the matching rows, and the whole list is saved in one saveAll call.
 */
package com.veldevel.ocp.perf.awr.internal.operator;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.cluster.RootServerRole;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.ob.RootServer;
import com.veldevel.ocp.obops.cluster.util.ClusterModelMapper;
import com.veldevel.ocp.obops.resource.ClusterResourceStatService;
import com.veldevel.ocp.obops.resource.model.ServerResourceStats;
import com.veldevel.ocp.perf.awr.access.ObHistServerAccess;
import com.veldevel.ocp.perf.awr.entity.ObHistServerEntity;
import com.veldevel.ocp.perf.sql.diag.internal.GenerateSnapshotContext;
import com.veldevel.ocp.perf.sql.diag.internal.operator.ImmediateSnapshotItemOperator;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component("ServerInfoSnapshotOperator")
public class ServerInfoOperator implements ImmediateSnapshotItemOperator {
    @Autowired
    private ObHistServerAccess serverRepository;

    @Autowired
    private ClusterResourceStatService clusterResourceStatService;

    @Override
    public String name() {
        return "ServerInfoSnapshotOperator";
    }

    /**
     * Fetches the resource statistics of the whole cluster once, then scans them for each row,
     * looking for a server with the same IP (compared case-insensitively) and the same port. Rows
     * with no match keep their resource fields unset. The port comparison calls equals on the
     * statistics side, so each statistics entry needs a non-null port.
     */
    private void fillServerResource(ObClusterEntity clusterEntity, List<ObHistServerEntity> serverEntities) {
        List<ServerResourceStats> serverResourceStats = clusterResourceStatService.serverStatsByCluster(
                clusterEntity.getId());
        for (ObHistServerEntity serverEntity : serverEntities) {
            serverResourceStats.stream().filter(stats -> {
                return StringUtils.equalsIgnoreCase(stats.getIp(), serverEntity.getIp())
                        && stats.getPort().equals(serverEntity.getPort());
            }).findAny().ifPresent(serverStats -> {
                serverEntity.setCpuAssigned(serverStats.getCpuCoreAssigned());
                serverEntity.setTotalCpu(serverStats.getCpuCoreTotal());

                serverEntity.setMemoryAssignedByte(serverStats.getMemoryInBytesAssigned());
                serverEntity.setTotalMemoryByte(serverStats.getMemoryInBytesTotal());

                serverEntity.setTotalDiskByte(serverStats.getDiskInBytesTotal());
                serverEntity.setDiskInUsedByte(serverStats.getDiskInBytesUsed());
            });
        }
    }

    @Override
    public void generateSnapshot(GenerateSnapshotContext context) {
        ObClusterEntity clusterEntity = context.clusterEntity;
        // Root servers are parsed from the JSON stored on the cluster entity. They are matched
        // below by IP only, so a server takes the role of the first root server with its IP,
        // whatever the port.
        List<RootServer> rootServers = ClusterModelMapper.toRootSeverList(clusterEntity.getRootserverJson());
        List<ObHistServerEntity> serverEntities = clusterEntity.getServers()
                .stream()
                .map(obServerEntity -> {
                    String rootServerRole = null;
                    RootServerRole role = rootServers.stream()
                            .filter(server -> server.getSvrIp().equalsIgnoreCase(obServerEntity.getIp()))
                            .map(RootServer::getRole)
                            .findFirst()
                            .orElse(null);
                    // Servers absent from the root-server list get a null role rather than a
                    // placeholder string.
                    if (null != role) {
                        rootServerRole = role.toString();
                    }
                    return ObHistServerEntity.builder()
                            .clusterId(context.clusterEntity.getId())
                            .obClusterId(context.clusterEntity.getObClusterId())
                            .clusterName(context.clusterEntity.getName())
                            .ip(obServerEntity.getIp())
                            .port(obServerEntity.getPort())
                            .startServiceTime(obServerEntity.getStartTime())
                            .lastOfflineTime(obServerEntity.getStopTime())
                            .status(obServerEntity.getInnerStatus())
                            .rootServerRole(rootServerRole)
                            .zoneName(obServerEntity.getZone().getName())
                            .serverId(obServerEntity.getId())
                            .build();
                })
                .collect(Collectors.toList());
        // Every row of this snapshot shares the context's snapshot id and interval end time.
        for (ObHistServerEntity serverEntity : serverEntities) {
            serverEntity.setSnapshotId(context.snapshotId);
            serverEntity.setEndIntervalTime(context.endIntervalTime);
        }

        // Resource figures must be filled before saveAll, because the rows are persisted only
        // once.
        fillServerResource(clusterEntity, serverEntities);
        serverRepository.saveAll(serverEntities);
        log.info("ob_hist_server snapshot generate data success, clusterName = {}, snapshotId = {}, endIntervalTime = {}",
                clusterEntity.getName(), context.snapshotId, context.endIntervalTime);
    }
}
