/*
 * Serves CPU, memory and disk usage for binlog clusters, their servers and per-tenant binlog
 * instances. Each view has its own Caffeine loading cache, keyed by cluster id or by tenant key.
 * Cache misses and timed refreshes call the load methods. These build a BinlogOperator for the
 * cluster, query its nodes or the tenant instance, and turn the metrics into stats objects. A
 * failed load yields null, which the getters replace with an empty stats object or an empty list.
 * init must run before any getter, because the caches stay null until then.
 */
package com.veldevel.ocp.binlog.internal;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.veldevel.ocp.binlog.BinlogOperatorFactory;
import com.veldevel.ocp.binlog.model.BinlogClusterResourceStats;
import com.veldevel.ocp.binlog.model.BinlogInstanceResourceStats;
import com.veldevel.ocp.binlog.model.BinlogServerResourceStats;
import com.veldevel.ocp.binlog.model.TenantBinlogServiceKey;
import com.veldevel.ocp.binlogsdk.model.BinlogNode;
import com.veldevel.ocp.binlogsdk.model.BinlogNodeMetric;
import com.veldevel.ocp.binlogsdk.model.ObTenantBinlogStatus;
import com.veldevel.ocp.binlogsdk.operator.BinlogOperator;
import com.veldevel.ocp.common.lang.pattern.Quietly;
import com.veldevel.ocp.common.util.StringUtils;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.ListUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class BinlogResourceStatService {

    @Autowired
    private BinlogOperatorFactory binlogOperatorFactory;

    /**
     * Injected from configuration, with 120 as the default. It is read only in init, so changing
     * it after startup does not affect caches that are already built. Once an entry is older than
     * this, the next read starts a background reload and still returns the old value.
     */
    @Value("${ocp.operation.binlog-service.resource-stats.cache-refresh-seconds:120}")
    private int cacheRefreshSeconds = 120;
    /**
     * Keyed by binlog cluster id. The server cache below uses the same key, so
     * refreshResourceStats can reload both for one cluster.
     */
    private LoadingCache<Long, BinlogClusterResourceStats> clusterResourceStatsCache;
    private LoadingCache<Long, List<BinlogServerResourceStats>> serverResourceStatsCache;
    /**
     * Keyed by binlog cluster id together with the OB cluster and tenant names, so each tenant
     * instance is cached separately.
     */
    private LoadingCache<TenantBinlogServiceKey, BinlogInstanceResourceStats> tenantBinlogServiceStatsCache;

    /**
     * Runs after injection, so cacheRefreshSeconds already holds its configured value when the
     * three caches are built.
     */
    @PostConstruct
    public void init() {
        clusterResourceStatsCache = Caffeine.newBuilder()
                .refreshAfterWrite(cacheRefreshSeconds, TimeUnit.SECONDS)
                .build(this::loadClusterResourceStats);
        serverResourceStatsCache = Caffeine.newBuilder()
                .refreshAfterWrite(cacheRefreshSeconds, TimeUnit.SECONDS)
                .build(this::loadServerResourceStats);
        tenantBinlogServiceStatsCache = Caffeine.newBuilder()
                .refreshAfterWrite(cacheRefreshSeconds, TimeUnit.SECONDS)
                .build(this::loadTenantBinlogServiceResourceStats);
    }

    /**
     * Caffeine returns null when the loader returned null, as it does on failure. Callers
     * therefore get an empty stats object and never null.
     */
    public BinlogClusterResourceStats getClusterResourceStats(Long binlogClusterId) {
        BinlogClusterResourceStats stats = clusterResourceStatsCache.get(binlogClusterId);
        return stats != null ? stats : new BinlogClusterResourceStats();
    }

    /**
     * Loads the stats for the cache; any failure yields null.
     */
    public BinlogClusterResourceStats loadClusterResourceStats(Long binlogClusterId) {
        // Returning null from a Caffeine loader stores no entry, so the next get for this cluster
        // tries loading again instead of caching the failure.
        return Quietly.callOrElse(
                () -> getClusterResourceStats0(binlogClusterId),
                null);
    }

    /**
     * Package-private and outside the cache, so it reaches the operator on every call. Nodes whose
     * state matches OFFLINE in any letter case are left out of the totals.
     */
    BinlogClusterResourceStats getClusterResourceStats0(Long binlogClusterId) {
        BinlogOperator operator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);
        List<BinlogNode> nodes = operator.listNodes().stream()
                .filter(node -> !StringUtils.equalsIgnoreCase(node.getState(), "OFFLINE"))
                .collect(Collectors.toList());
        return clusterResourceStats(binlogClusterId, nodes);
    }

    /**
     * Reloads the cluster and server stats of the binlog cluster into their caches now.
     */
    public void refreshResourceStats(Long binlogClusterId) {
        // refresh returns a future; join blocks until each reload finishes, so a get right after
        // this call sees the new values. The cluster reload runs before the server reload, and the
        // tenant cache is not touched.
        clusterResourceStatsCache.refresh(binlogClusterId).join();
        serverResourceStatsCache.refresh(binlogClusterId).join();
    }

    public List<BinlogServerResourceStats> listServerResourceStats(Long binlogClusterId) {
        List<BinlogServerResourceStats> statsList = serverResourceStatsCache.get(binlogClusterId);
        // A failed load leaves null in place of the list, so this turns it into an empty list.
        return ListUtils.emptyIfNull(statsList);
    }

    public List<BinlogServerResourceStats> loadServerResourceStats(Long binlogClusterId) {
        // Same failure handling as loadClusterResourceStats: null means no cached entry and a
        // retry on the next get.
        return Quietly.callOrElse(
                () -> listServerResourceStats0(binlogClusterId),
                null);
    }

    /**
     * Uses the same OFFLINE filter as the cluster totals, so the server list and the cluster sums
     * cover the same nodes, one stats entry per node.
     */
    private List<BinlogServerResourceStats> listServerResourceStats0(Long binlogClusterId) {
        BinlogOperator operator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);
        List<BinlogNode> nodes = operator.listNodes();
        return nodes.stream()
                .filter(node -> !StringUtils.equalsIgnoreCase(node.getState(), "OFFLINE"))
                .map(this::serverResourceStats)
                .collect(Collectors.toList());
    }

    public BinlogInstanceResourceStats getTenantBinlogServiceResourceStats(TenantBinlogServiceKey key) {
        BinlogInstanceResourceStats stat = tenantBinlogServiceStatsCache.get(key);
        // A null result here means the load failed.
        return stat != null ? stat : new BinlogInstanceResourceStats();
    }

    public BinlogInstanceResourceStats loadTenantBinlogServiceResourceStats(TenantBinlogServiceKey key) {
        return Quietly.callOrElse(
                () -> getTenantBinlogServiceResourceStats0(key),
                null);
    }

    private BinlogInstanceResourceStats getTenantBinlogServiceResourceStats0(TenantBinlogServiceKey key) {
        Long binlogClusterId = key.getBinlogClusterId();
        String obClusterName = key.getObClusterName();
        String obTenantName = key.getObTenantName();
        BinlogOperator operator = binlogOperatorFactory.createBinlogOperator(binlogClusterId);
        Optional<ObTenantBinlogStatus> tenantBinlogStatus =
                operator.describeBinlogInstance(obClusterName, obTenantName);
        // An instance the operator does not find yields a non-null empty stats object. The cache
        // keeps that result, unlike a failure.
        return tenantBinlogStatus.map(this::tenantBinlogServiceResourceStats)
                .orElseGet(BinlogInstanceResourceStats::new);
    }

    /**
     * Adds up the per-server stats of the given nodes, counting missing fields as zero. For
     * example, servers with 4 CPUs at ratio 0.5 and 8 CPUs at ratio 0.25 give cpuTotal 12 and
     * cpuUsed 2 + 2 = 4. An empty node list gives all zeros.
     */
    private BinlogClusterResourceStats clusterResourceStats(Long binlogClusterId, List<BinlogNode> nodes) {
        BinlogClusterResourceStats stats = new BinlogClusterResourceStats();
        stats.setBinlogClusterId(binlogClusterId);
        double cpuTotal = 0;
        double cpuUsed = 0;
        long memoryTotalMb = 0;
        long memoryUsedMb = 0;
        long diskTotalMb = 0;
        long diskUsedMb = 0;
        for (BinlogNode node : nodes) {
            BinlogServerResourceStats serverResourceStats = serverResourceStats(node);
            cpuTotal += defaultIfNull(serverResourceStats.getCpuTotal());
            cpuUsed += defaultIfNull(serverResourceStats.getCpuUsed());
            memoryTotalMb += defaultIfNull(serverResourceStats.getMemoryTotalMb());
            memoryUsedMb += defaultIfNull(serverResourceStats.getMemoryUsedMb());
            diskTotalMb += defaultIfNull(serverResourceStats.getDiskTotalMb());
            diskUsedMb += defaultIfNull(serverResourceStats.getDiskUsedMb());
        }
        stats.setCpuTotal(cpuTotal);
        stats.setCpuUsed(cpuUsed);
        stats.setMemoryTotalMb(memoryTotalMb);
        stats.setMemoryUsedMb(memoryUsedMb);
        stats.setDiskTotalMb(diskTotalMb);
        stats.setDiskUsedMb(diskUsedMb);
        return stats;
    }

    /**
     * A null node gives an empty object, and a node without a metric gives only its ip and port.
     * Each of the CPU, memory and disk sections is filled only when present, so any field may stay
     * null.
     */
    private BinlogServerResourceStats serverResourceStats(BinlogNode node) {
        BinlogServerResourceStats stats = new BinlogServerResourceStats();
        if (node == null) {
            return stats;
        }
        stats.setIp(node.getIp());
        stats.setPort(node.getPort());

        BinlogNodeMetric metric = node.getMetric();
        if (metric == null) {
            return stats;
        }
        BinlogNodeMetric.CpuStatus cpuStatus = metric.getCpuStatus();
        if (cpuStatus != null) {
            Double cpuTotal = cpuStatus.getCpuCount();
            Double cpuUsedRatio = cpuStatus.getCpuUsedRatio();
            // Used CPU is the count times the ratio, for example 8 × 0.25 = 2.0. If either value
            // is missing, the result is null rather than zero.
            Double cpuUsed = cpuTotal == null || cpuUsedRatio == null ? null : cpuTotal * cpuUsedRatio;
            stats.setCpuTotal(cpuTotal);
            stats.setCpuUsed(cpuUsed);
        }

        BinlogNodeMetric.MemoryStatus memoryStatus = metric.getMemoryStatus();
        if (memoryStatus != null) {
            Long memTotalMb = memoryStatus.getMemTotalSizeMb();
            Long memUsedMb = memoryStatus.getMemUsedSizeMb();
            stats.setMemoryTotalMb(memTotalMb);
            stats.setMemoryUsedMb(memUsedMb);
        }

        BinlogNodeMetric.DiskStatus diskStatus = metric.getDiskStatus();
        if (diskStatus != null) {
            Long diskTotalMb = diskStatus.getDiskTotalSizeMb();
            Long diskUsedMb = diskStatus.getDiskUsedSizeMb();
            stats.setDiskTotalMb(diskTotalMb);
            stats.setDiskUsedMb(diskUsedMb);
        }
        return stats;
    }

    /**
     * Optional.map only passes a present status, so tenantBinlogStatus is non-null here. Without
     * resource metrics, every field stays null.
     */
    private BinlogInstanceResourceStats tenantBinlogServiceResourceStats(ObTenantBinlogStatus tenantBinlogStatus) {
        BinlogInstanceResourceStats stats = new BinlogInstanceResourceStats();
        ObTenantBinlogStatus.ResourceMetrics resourceMetrics = tenantBinlogStatus.getResourceMetrics();
        if (resourceMetrics == null) {
            return stats;
        }

        if (resourceMetrics.getDiskStatus() != null) {
            ObTenantBinlogStatus.DiskStatus diskStatus = resourceMetrics.getDiskStatus();
            stats.setDiskTotalMb(diskStatus.getDiskTotalSizeMb());
            stats.setDiskUsedMb(diskStatus.getDiskUsedSizeMb());
        }
        if (resourceMetrics.getCpuStatus() != null) {
            ObTenantBinlogStatus.CpuStatus cpuStatus = resourceMetrics.getCpuStatus();
            Integer cpuCount = cpuStatus.getCpuCount();
            Double cpuUsedRatio = cpuStatus.getCpuUsedRatio();
            // The tenant CPU count is an Integer, so it is widened to double. Used CPU is computed
            // as for servers: 4 CPUs at ratio 0.5 give 2.0.
            stats.setCpuTotal(cpuCount == null ? null : cpuCount.doubleValue());
            stats.setCpuUsed(cpuCount == null || cpuUsedRatio == null ? null : cpuCount * cpuUsedRatio);
        }
        if (resourceMetrics.getMemoryStatus() != null) {
            ObTenantBinlogStatus.MemoryStatus memoryStatus = resourceMetrics.getMemoryStatus();
            stats.setMemoryTotalMb(memoryStatus.getMemTotalSizeMb());
            stats.setMemoryUsedMb(memoryStatus.getMemUsedSizeMb());
        }
        return stats;
    }

    /**
     * The long and double overloads let clusterResourceStats add nullable server fields directly,
     * with a missing value counting as zero.
     */
    private long defaultIfNull( Long value) {
        return value == null ? 0 : value;
    }

    private double defaultIfNull(Double value) {
        return value == null ? 0 : value;
    }

}
