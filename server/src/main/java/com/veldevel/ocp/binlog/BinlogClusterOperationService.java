/*
 * Declares the write-side lifecycle operations on binlog clusters. Each one returns a task-engine
 * TaskInstance rather than a finished result, and reads are left to BinlogClusterService.
 */
package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.request.CreateBinlogClusterRequest;
import com.veldevel.ocp.binlog.request.UpgradeBinlogClusterRequest;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

public interface BinlogClusterOperationService {

    TaskInstance createBinlogCluster(CreateBinlogClusterRequest request);

    TaskInstance deleteBinlogCluster(Long id);

    TaskInstance startBinlogCluster(Long id);

    TaskInstance stopBinlogCluster(Long id);

    TaskInstance restartBinlogCluster(Long id);

    /**
     * Upgrade is the only lifecycle call that takes a request as well as the cluster id.
     */
    TaskInstance upgradeBinlogCluster(Long id, UpgradeBinlogClusterRequest request);
}
