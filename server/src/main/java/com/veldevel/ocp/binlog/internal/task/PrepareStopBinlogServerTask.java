/*
 * Prepares stopping one binlog server. run records a STOPPED server target and picks the cluster
 * target from the statuses of the cluster's other servers. rollback writes RUNNING back for both
 * the cluster and the server. Both methods read BINLOG_CLUSTER_ID and BINLOG_SERVER_ID from the
 * context.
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
public class PrepareStopBinlogServerTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare stop binlog server";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        ctx.put(ContextKey.TARGET_BINLOG_SERVER_STATUS, BinlogServerStatus.STOPPED.name());
        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        Long binlogClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.BINLOG_CLUSTER_ID);
        Long binlogServerId = ContextUtils.getContextLongValue(ctx, ContextKey.BINLOG_SERVER_ID);
        BinlogClusterEntity binlogClusterEntity = binlogDaoManager.nullSafeGetCluster(binlogClusterId);
        // The server being stopped is excluded, so the cluster counts as stopped when every other
        // server is already STOPPED. Example: server 1 STOPPED, server 2 RUNNING and server 3
        // being stopped gives RUNNING; if server 2 were STOPPED too, it would give STOPPED. With
        // server 3 as the only server, the filtered stream is empty and allMatch returns true, so
        // the target becomes STOPPED.
        boolean stoppedCluster = binlogClusterEntity.getServers()
                .stream()
                .filter(server -> !Objects.equals(server.getId(), binlogServerId))
                .allMatch(server -> BinlogServerStatus.STOPPED.equals(server.getStatus()));
        BinlogClusterStatus targetClusterStatus =
                stoppedCluster ? BinlogClusterStatus.STOPPED : BinlogClusterStatus.RUNNING;
        ctx.put(ContextKey.TARGET_BINLOG_CLUSTER_STATUS, targetClusterStatus.name());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // The same method serves both paths: ContextUtils.isRollback separates a real rollback
        // from a retry, and a retry changes nothing.
        if (ContextUtils.isRollback(ctx)) {
            BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
            Long binlogClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.BINLOG_CLUSTER_ID);
            log.info("Update binlog cluster {} status to RUNNING when rollback.", binlogClusterId);
            // The cluster is forced to RUNNING even when the cluster target chosen by run was
            // STOPPED.
            binlogDaoManager.updateClusterStatus(binlogClusterId, BinlogClusterStatus.RUNNING);
            Long binlogServerId = ContextUtils.getContextLongValue(ctx, ContextKey.BINLOG_SERVER_ID);
            log.info("Update binlog server {} status to RUNNING when rollback.", binlogServerId);
            binlogDaoManager.updateServerStatus(binlogServerId, BinlogServerStatus.RUNNING);
        } else {
            log.info("Do nothing when retry.");
        }
        return ctx;
    }

    @Override
    public void cancel() {}
}
