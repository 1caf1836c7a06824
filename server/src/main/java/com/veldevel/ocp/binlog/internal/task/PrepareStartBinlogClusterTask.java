/*
 * Prepares starting a set of servers in a binlog cluster: run records RUNNING as the target server
 * and cluster status. On rollback it marks each listed server STOPPED and picks the cluster status
 * by comparing how many servers were part of this start with how many the cluster has. On a retry
 * it does nothing.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareStartBinlogClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare start binlog cluster";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public Context run(Context ctx) {
        ctx.put(ContextKey.TARGET_BINLOG_SERVER_STATUS, BinlogServerStatus.RUNNING.name());
        ctx.put(ContextKey.TARGET_BINLOG_CLUSTER_STATUS, BinlogClusterStatus.RUNNING.name());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // Returns true on rollback and false on retry; only the rollback branch writes to stored
        // statuses.
        if (ContextUtils.isRollback(ctx)) {
            BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
            Long binlogClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.BINLOG_CLUSTER_ID);
            List<Long> binlogServerIds = ContextUtils.getContextLongList(ctx, ContextKey.BINLOG_SERVER_IDS);
            BinlogClusterEntity binlogClusterEntity = binlogDaoManager.nullSafeGetCluster(binlogClusterId);
            // the cluster counts as stopped when every server of it was part of this start
            boolean stoppedCluster = binlogClusterEntity.getServers().size() == binlogServerIds.size();
            // Example: a cluster of 3 servers with BINLOG_SERVER_IDS [4, 5, 6] gives 3 == 3 and so
            // STOPPED; with [4, 5] it gives 2 != 3 and so RUNNING. Only the counts are compared,
            // not the ids themselves.
            BinlogClusterStatus clusterStatus = stoppedCluster ? BinlogClusterStatus.STOPPED : BinlogClusterStatus.RUNNING;
            log.info("Update binlog cluster {} status to {} when rollback.", binlogClusterId, clusterStatus);
            // The cluster status is written before the servers are reset, with one update per
            // listed id.
            binlogDaoManager.updateClusterStatus(binlogClusterId, clusterStatus);
            log.info("Update binlog server {} status to STOPPED when rollback.", binlogServerIds);
            binlogServerIds.forEach(id -> binlogDaoManager.updateServerStatus(id, BinlogServerStatus.STOPPED));
        } else {
            log.info("Do nothing when retry.");
        }
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
