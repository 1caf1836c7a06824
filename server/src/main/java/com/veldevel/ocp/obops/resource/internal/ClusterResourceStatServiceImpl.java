/*
 * Builds per-server resource figures from the cluster's server resource list and sums them into
 * cluster totals. serverStatsByCluster asks a cluster operator for the server entries and converts
 * each with toServerStats. That method fills two parallel field sets: combined fields (cpuCore*,
 * memoryInBytes*, diskInBytes*, where data and log disks are added) and split fields for CPU,
 * memory, data disk and log disk. clusterStats then totals only the split fields, skipping nulls.
 */
package com.veldevel.ocp.obops.resource.internal;

import com.veldevel.ocp.obops.resource.ClusterResourceStatService;
import com.veldevel.ocp.obops.resource.model.ClusterResourceStats;
import com.veldevel.ocp.obops.resource.model.ServerResourceStats;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServerResourceStats;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClusterResourceStatServiceImpl implements ClusterResourceStatService {

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    @Override
    public List<ServerResourceStats> serverStatsByCluster(Long clusterId) {
        List<ObServerResourceStats> stats = systemObOperatorFactory.createClusterOperator(clusterId)
                .listServerResources();
        // Produces one ServerResourceStats per entry, in the operator's order.
        return stats.stream().map(ClusterResourceStatServiceImpl::toServerStats).collect(Collectors.toList());
    }

    @Override
    public ClusterResourceStats clusterStats(List<ServerResourceStats> serverStats) {
        // Each total is summed separately over the given list; the servers' combined cpuCore*,
        // memoryInBytes* and diskInBytes* fields are not read here.
        return ClusterResourceStats.builder()
                .cpuAssigned(sumDouble(serverStats, ServerResourceStats::getCpuAssigned))
                .cpuTotal(sumDouble(serverStats, ServerResourceStats::getCpuTotal))
                .memoryAssignedByte(sumLong(serverStats, ServerResourceStats::getMemoryAssignedByte))
                .memoryTotalByte(sumLong(serverStats, ServerResourceStats::getMemoryTotalByte))
                .dataDiskUsedByte(sumLong(serverStats, ServerResourceStats::getDataDiskUsedByte))
                .dataDiskTotalByte(sumLong(serverStats, ServerResourceStats::getDataDiskTotalByte))
                .logDiskUsedByte(sumLong(serverStats, ServerResourceStats::getLogDiskUsedByte))
                .logDiskTotalByte(sumLong(serverStats, ServerResourceStats::getLogDiskTotalByte))
                .build();
    }

    private static ServerResourceStats toServerStats(ObServerResourceStats s) {
        // Disk totals add the data and log figures: data 100 and log 50 give 150, a single null
        // side lets the other stand alone, and two nulls give null.
        Long diskTotal = addNullable(s.getDataDiskCapacity(), s.getLogDiskCapacity());
        Long diskUsed = addNullable(s.getDataDiskInUse(), s.getLogDiskInUse());
        return ServerResourceStats.builder()
                .ip(s.getSvrIp())
                .port(s.getSvrPort())
                .zone(s.getZone())
                .cpuCoreAssigned(s.getCpuAssigned())
                .cpuCoreTotal(s.getCpuCapacity())
                .memoryInBytesAssigned(s.getMemAssigned())
                .memoryInBytesTotal(s.getMemCapacity())
                .diskInBytesUsed(diskUsed)
                .diskInBytesTotal(diskTotal)
                .cpuAssigned(s.getCpuAssigned())
                .cpuTotal(s.getCpuCapacity())
                .memoryAssignedByte(s.getMemAssigned())
                .memoryTotalByte(s.getMemCapacity())
                .dataDiskUsedByte(s.getDataDiskInUse())
                .dataDiskTotalByte(s.getDataDiskCapacity())
                .logDiskUsedByte(s.getLogDiskInUse())
                .logDiskTotalByte(s.getLogDiskCapacity())
                .build();
    }

    /**
     * Returns null only when both inputs are null, so a server with no disk figures keeps null
     * rather than 0; a single null counts as 0.
     */
    private static Long addNullable(Long a, Long b) {
        if (a == null && b == null) {
            return null;
        }
        return (a == null ? 0L : a) + (b == null ? 0L : b);
    }

    /**
     * Nulls are dropped before summing, so an empty list or an all-null field gives 0.0, never
     * null. For example, 4.0, null and 2.5 give 6.5.
     */
    private static Double sumDouble(List<ServerResourceStats> stats, Function<ServerResourceStats, Double> f) {
        return stats.stream().map(f).filter(Objects::nonNull).mapToDouble(Double::doubleValue).sum();
    }

    /**
     * Works like sumDouble for Long fields: an empty or all-null input gives 0, never null.
     */
    private static Long sumLong(List<ServerResourceStats> stats, Function<ServerResourceStats, Long> f) {
        return stats.stream().map(f).filter(Objects::nonNull).mapToLong(Long::longValue).sum();
    }
}
