/*
 * Prepares the removal of one binlog server by choosing the status its cluster should end with and
 * storing that choice in the task context as the target cluster status. run reads the cluster and
 * server ids from the context and looks only at the cluster's other servers to decide. rollback
 * and cancel change nothing.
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

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareDeleteBinlogServerTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare delete binlog server";
    }

    @Override
    public int getDefaultTimeout() {
        // 30 * 60 = 1800, the same default returned by every prepare task in this package.
        return 30 * 60;
    }

    @Override
    public Context run(Context ctx) {
        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        Long binlogClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.BINLOG_CLUSTER_ID);
        Long binlogServerId = ContextUtils.getContextLongValue(ctx, ContextKey.BINLOG_SERVER_ID);
        BinlogClusterEntity binlogClusterEntity = binlogDaoManager.nullSafeGetCluster(binlogClusterId);
        // the cluster stops once every other server is already stopped
        boolean stoppedCluster = binlogClusterEntity.getServers().stream()
            .filter(server -> !Objects.equals(server.getId(), binlogServerId))
            .allMatch(server -> BinlogServerStatus.STOPPED.equals(server.getStatus()));
        // Example: servers 1 RUNNING, 2 STOPPED, 3 STOPPED. Removing server 1 leaves only stopped
        // servers, so the target is STOPPED; removing server 2 leaves server 1 running, so it is
        // RUNNING. If this server is the only member, the filter leaves an empty stream, allMatch
        // returns true, and the target is STOPPED.
        BinlogClusterStatus clusterStatus = stoppedCluster ? BinlogClusterStatus.STOPPED : BinlogClusterStatus.RUNNING;
        // The target is stored as the enum's name string, not the enum value itself.
        ctx.put(ContextKey.TARGET_BINLOG_CLUSTER_STATUS, clusterStatus.name());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        log.info("Do nothing when rollback.");
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
