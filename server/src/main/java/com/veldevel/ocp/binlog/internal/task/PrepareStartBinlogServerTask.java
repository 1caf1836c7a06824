/*
 * Prepares starting a single binlog server: run records RUNNING as the target server and cluster
 * status. On rollback it marks that server STOPPED and sets the cluster to STOPPED or RUNNING
 * based on the states of the other servers. On a retry it changes nothing.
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
public class PrepareStartBinlogServerTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare start binlog server";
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
        if (ContextUtils.isRollback(ctx)) {
            BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
            Long binlogClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.BINLOG_CLUSTER_ID);
            Long binlogServerId = ContextUtils.getContextLongValue(ctx, ContextKey.BINLOG_SERVER_ID);
            BinlogClusterEntity binlogClusterEntity = binlogDaoManager.nullSafeGetCluster(binlogClusterId);
            // the cluster falls back to stopped if every other server is stopped
            boolean stoppedCluster = binlogClusterEntity.getServers().stream()
                .filter(server -> !Objects.equals(server.getId(), binlogServerId))
                .allMatch(server -> BinlogServerStatus.STOPPED.equals(server.getStatus()));
            // Example: with servers 7 (the one being started), 8 STOPPED and 9 RUNNING, server 9
            // is still running, so the cluster stays RUNNING; if 9 were also STOPPED, the cluster
            // would become STOPPED. A cluster containing only server 7 filters to nothing,
            // allMatch on the empty stream returns true, and the result is STOPPED.
            BinlogClusterStatus clusterStatus = stoppedCluster ? BinlogClusterStatus.STOPPED : BinlogClusterStatus.RUNNING;
            log.info("Update binlog cluster {} status to {} when rollback.", binlogClusterId, clusterStatus);
            // The other servers' statuses are read before this server is reset below, and the
            // filter excludes this server anyway, so its own stored status never affects the
            // cluster status.
            binlogDaoManager.updateClusterStatus(binlogClusterId, clusterStatus);
            log.info("Update binlog server {} status to STOPPED when rollback.", binlogServerId);
            binlogDaoManager.updateServerStatus(binlogServerId, BinlogServerStatus.STOPPED);
        } else {
            log.info("Do nothing when retry.");
        }
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
