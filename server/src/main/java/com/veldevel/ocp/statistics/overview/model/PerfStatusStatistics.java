/*
 * Groups clusters by the performance problems they report. For each ClusterStat with a positive
 * count in a category, a lightweight Cluster built from its identity fields is appended to that
 * category's PerfStatus. addValue walks the stats, merge creates a category's PerfStatus on first
 * use, and PerfStatus.addValue creates its list on first use, so a category no cluster matched
 * stays null rather than empty. Repeated calls keep appending without removing duplicates.
 */
package com.veldevel.ocp.statistics.overview.model;

import com.veldevel.ocp.diagnosis.model.ClusterStat;
import com.veldevel.ocp.obops.cluster.model.Cluster;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class PerfStatusStatistics {

    private PerfStatus slowSqlCluster;
    private PerfStatus anomalySqlCluster;
    private PerfStatus newSqlCluster;
    private PerfStatus longTransactionCluster;
    private PerfStatus pendingTransactionCluster;
    private PerfStatus deadLockCluster;
    private PerfStatus highRiskSqlCluster;
    private PerfStatus optimizedCluster;

    /**
     * One stat can land in several categories: a stat with slowSqlCount 3 and deadLockCount 1 is
     * appended to both slowSqlCluster and deadLockCluster. Counts of zero or below are skipped.
     */
    public void addValue(List<ClusterStat> clusterStats) {
        for (ClusterStat clusterStat : clusterStats) {
            if (clusterStat.getSlowSqlCount() > 0) {
                slowSqlCluster = merge(slowSqlCluster, clusterStat);
            }
            if (clusterStat.getAnomalySqlCount() > 0) {
                anomalySqlCluster = merge(anomalySqlCluster, clusterStat);
            }
            if (clusterStat.getNewSqlCount() > 0) {
                newSqlCluster = merge(newSqlCluster, clusterStat);
            }
            if (clusterStat.getLongTransactionCount() > 0) {
                longTransactionCluster = merge(longTransactionCluster, clusterStat);
            }
            if (clusterStat.getPendingTransactionCount() > 0) {
                pendingTransactionCluster = merge(pendingTransactionCluster, clusterStat);
            }
            if (clusterStat.getDeadLockCount() > 0) {
                deadLockCluster = merge(deadLockCluster, clusterStat);
            }
            if (clusterStat.getHighRiskSqlCount() > 0) {
                highRiskSqlCluster = merge(highRiskSqlCluster, clusterStat);
            }
            if (clusterStat.getOptimizedCount() > 0) {
                optimizedCluster = merge(optimizedCluster, clusterStat);
            }
        }
    }

    /**
     * Returns the instance because a null field cannot be filled in place, so each caller must
     * assign the result back to its field.
     */
    private PerfStatus merge(PerfStatus perfStatus, ClusterStat clusterStat) {
        if (perfStatus == null) {
            perfStatus = new PerfStatus();
        }
        perfStatus.addValue(clusterStat);
        return perfStatus;
    }

    @Data
    public static class PerfStatus {

        private List<Cluster> clusters;

        public void addValue(ClusterStat clusterStat) {
            // Copies only id, OB cluster id, name, version and type; other Cluster fields keep
            // their defaults.
            Cluster cluster = new Cluster();
            cluster.setId(clusterStat.getClusterId());
            cluster.setObClusterId(clusterStat.getObClusterId());
            cluster.setName(clusterStat.getClusterName());
            cluster.setObVersion(clusterStat.getObVersion());
            cluster.setType(clusterStat.getClusterType());
            if (this.clusters == null) {
                this.clusters = new ArrayList<>();
            }
            this.clusters.add(cluster);
        }

    }

}
