/*
 * Periodically reconciles binlog server and cluster status with what the binlog operators report.
 * Each run goes over every stored cluster id. In each cluster, servers in RUNNING or UNAVAILABLE
 * are probed with listNodes, their status is flipped by compare-and-update, and a 1.0 or 0.0
 * status metric is stored. The cluster status is then derived from the in-memory server statuses,
 * so the server check must run first. A failure in one cluster is logged and does not stop the
 * others.
 */
package com.veldevel.ocp.binlog.internal;

import java.util.concurrent.TimeUnit;
import org.springframework.scheduling.annotation.Scheduled;

import com.veldevel.ocp.binlog.BinlogOperatorFactory;
import com.veldevel.ocp.binlog.internal.helper.BinlogMonitorHelper;
import com.veldevel.ocp.binlogsdk.operator.BinlogOperator;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

@Service
@Slf4j
public class BinlogClusterSyncService {
    @Autowired
    private BinlogDaoManager binlogDaoManager;

    @Autowired
    private BinlogOperatorFactory binlogOperatorFactory;

    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * With a fixed delay, the next run starts only after the previous one ends. The interval comes
     * from the property, defaults to 60 seconds, and the first run comes 60 seconds after startup.
     */
    @Scheduled(fixedDelayString = "${ocp.operation.binlog-service.sync-interval-seconds:60}", initialDelay = 60,
            timeUnit = TimeUnit.SECONDS)
    public void syncAllBinlogClusters() {
        binlogDaoManager.findAllClusterIds().forEach(this::syncBinlogCluster);
    }

    public void syncClusterStatus(Long binlogClusterId) {
        syncBinlogCluster(binlogClusterId);
    }

    /**
     * Catches everything, so an unreadable cluster or a failed update is logged under the sync
     * module and the scheduled loop moves on.
     */
    public void syncBinlogCluster(Long binlogClusterId) {
        BinlogClusterSyncStatus.SyncBinlogCluster.info("sync binlog cluster begin, binlogClusterId={}", binlogClusterId);
        try {
            BinlogClusterEntity cluster = binlogDaoManager.nullSafeGetCluster(binlogClusterId);
            checkAndUpdateServerStatus(cluster);
            updateClusterStatusIfNeeded(cluster);
        } catch (Exception e) {
            BinlogClusterSyncStatus.SyncBinlogCluster.warn("sync binlog cluster failed, binlogClusterId={}, error message={}", binlogClusterId,
                e.getMessage(), e);
        }
    }

    /**
     * A server counts as healthy when listNodes returns without throwing.
     * compareAndUpdateServerStatus writes only if the stored status still equals the one read, so
     * a concurrent change is not overwritten. The in-memory status is changed only when a row was
     * affected, so the cluster derivation sees what was actually stored.
     */
    private void checkAndUpdateServerStatus(BinlogClusterEntity cluster) {
        String binlogClusterName = cluster.getName();
        Long binlogClusterId = cluster.getId();
        for (BinlogServerEntity server : cluster.getServers()) {
            Long binlogServerId = server.getId();
            BinlogServerStatus currentStatus = server.getStatus();
            String ip = server.getIp();
            if (currentStatus != BinlogServerStatus.RUNNING && currentStatus != BinlogServerStatus.UNAVAILABLE) {
                // only running or unavailable servers are checked
                continue;
            }
            try {
                BinlogOperator operator = binlogOperatorFactory.createBinlogServerOperator(binlogServerId);
                operator.listNodes();
                transactionTemplate.executeWithoutResult(transactionStatus -> {
                    // A server already RUNNING needs no write.
                    if (currentStatus != BinlogServerStatus.RUNNING) {
                        int affectRows =
                            binlogDaoManager.compareAndUpdateServerStatus(binlogServerId, BinlogServerStatus.RUNNING,
                                currentStatus);
                        if (affectRows > 0) {
                            server.setStatus(BinlogServerStatus.RUNNING);
                            log.info("Binlog server {} recovered from {} to RUNNING", binlogServerId, currentStatus);
                        }
                    }
                });
                // "-" is the reason recorded for a healthy server.
                BinlogMonitorHelper.storeBinlogClusterStatusMetric(
                    binlogClusterName, binlogClusterId, ip, "-", 1.0);
            } catch (Exception ex) {
                // The reason is the exception's simple class name and its message joined by a
                // colon, for example "IOException:Connection refused".
                String failedReason = String.format("%s:%s", ex.getClass().getSimpleName(), ex.getMessage());
                BinlogClusterSyncStatus.SyncBinlogCluster.warn(
                    "check binlog server failed, binlogCluster={}, serverId={}, ip={}, error message={}",
                    binlogClusterName, binlogServerId, ip, ex.getMessage(), ex);
                // Only a RUNNING server is downgraded to UNAVAILABLE. A server that is already
                // UNAVAILABLE stays as it is but still gets a 0.0 metric.
                if (currentStatus == BinlogServerStatus.RUNNING) {
                    transactionTemplate.executeWithoutResult(transactionStatus -> {
                        int affectRows =
                            binlogDaoManager.compareAndUpdateServerStatus(binlogServerId, BinlogServerStatus.UNAVAILABLE,
                                currentStatus);
                        if (affectRows > 0) {
                            server.setStatus(BinlogServerStatus.UNAVAILABLE);
                            log.warn("Binlog server {} status changed from RUNNING to UNAVAILABLE", binlogServerId);
                        }
                    });
                }
                BinlogMonitorHelper.storeBinlogClusterStatusMetric(
                    binlogClusterName, binlogClusterId, ip, failedReason, 0.0);
            }
        }
    }

    /**
     * Clusters whose status reports isOperation are left untouched. Any RUNNING server makes the
     * cluster RUNNING. A non-empty cluster with every server STOPPED becomes STOPPED, and all
     * other cases, including no servers at all, become UNAVAILABLE. For example, [STOPPED,
     * UNAVAILABLE] gives UNAVAILABLE, and [STOPPED, STOPPED] gives STOPPED.
     */
    private void updateClusterStatusIfNeeded(BinlogClusterEntity cluster) {
        BinlogClusterStatus currentStatus = cluster.getStatus();
        if (currentStatus.isOperation()) {
            return;
        }
        int runningCount = 0;
        int stoppedCount = 0;
        List<BinlogServerEntity> servers = cluster.getServers();
        for (BinlogServerEntity server : servers) {
            if (server.getStatus() == BinlogServerStatus.RUNNING) {
                runningCount += 1;
            } else if (server.getStatus() == BinlogServerStatus.STOPPED) {
                stoppedCount += 1;
            }
        }
        BinlogClusterStatus targetStatus;
        if (runningCount > 0) {
            targetStatus = BinlogClusterStatus.RUNNING;
        } else if (!servers.isEmpty() && stoppedCount == servers.size()) {
            targetStatus = BinlogClusterStatus.STOPPED;
        } else {
            targetStatus = BinlogClusterStatus.UNAVAILABLE;
        }
        // Written only on change, and only if the stored status still equals the one read.
        if (targetStatus != currentStatus) {
            transactionTemplate.executeWithoutResult(transactionStatus -> {
                // Re-reads the row inside the transaction rather than trusting the entity loaded
                // at the start of the sync.
                BinlogClusterStatus storedStatus = binlogDaoManager.nullSafeGetCluster(cluster.getId()).getStatus();
                if (storedStatus != currentStatus) {
                    return;
                }
                binlogDaoManager.updateClusterStatus(cluster.getId(), targetStatus);
                log.info("Binlog cluster {} status updated from {} to {}",
                    cluster.getName(), currentStatus, targetStatus);
            });
        }
    }
}
