/*
 * Preparation step for adding binlog servers. run records RUNNING as the target cluster and server
 * statuses in the context. When the context reports a rollback, rollback releases each host's
 * reservation for the service type and name in the context, deletes the server records listed
 * under BINLOG_SERVER_IDS, removes files under the install path on each host, and finally sets the
 * cluster back to RUNNING. The host list and install path are shared context values used by
 * several undo steps.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.binlog.internal.BinlogHostOperationService;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareAddBinlogServerTask implements Subtask {
    @Override
    public String getName() {
        return "Prepare add binlog server";
    }

    @Override
    public int getDefaultTimeout() {
        return (int) TimeUnit.MINUTES.toSeconds(30);
    }

    @Override
    public Context run(Context ctx) {
        ctx.put(ContextKey.TARGET_BINLOG_CLUSTER_STATUS, BinlogClusterStatus.RUNNING.name());
        ctx.put(ContextKey.TARGET_BINLOG_SERVER_STATUS, BinlogServerStatus.RUNNING.name());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        if (ContextUtils.isRollback(ctx)) {
            // These run in sequence with no catch; if any one throws, the later cleanups and the
            // cluster status reset are skipped.
            this.unReserveHost(ctx);
            this.deleteServerInfo(ctx);
            this.cleanBinlogFiles(ctx);

            Long binlogClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.BINLOG_CLUSTER_ID);
            BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
            binlogDaoManager.updateClusterStatus(binlogClusterId, BinlogClusterStatus.RUNNING);
            log.info("Update binlog cluster (id={}) status to RUNNING when rollback.", binlogClusterId);
        }
        return ctx;
    }

    /**
     * One cleanAllFiles call per host in HOST_IDS, all with the same install path; an empty list
     * makes no calls but still logs.
     */
    private void cleanBinlogFiles(Context c) {
        BinlogHostOperationService binlogHostOperationService = BeanUtils.getBean(BinlogHostOperationService.class);
        List<Long> hostIds = ContextUtils.getContextLongList(c, ContextKey.HOST_IDS);
        String installPath = c.get(ContextKey.INSTALL_PATH);
        for (Long hostId : hostIds) {
            binlogHostOperationService.cleanAllFiles(hostId, installPath);
        }
        log.info("clean binlog files done, hostIds={}, installPath={}", hostIds, installPath);
    }

    private void unReserveHost(Context ctx) {
        HostServiceManager hostServiceManager = BeanUtils.getBean(HostServiceManager.class);
        List<Long> hostIds = ContextUtils.getContextLongList(ctx, ContextKey.HOST_IDS);
        String serviceTypeStr = ContextUtils.getContextValue(ctx, ContextKey.SERVICE_TYPE);
        // valueOf requires the exact enum constant name: an unknown name throws
        // IllegalArgumentException and a null throws NullPointerException, and either happens
        // before any host is released.
        HostServiceType serviceType = HostServiceType.valueOf(serviceTypeStr);
        String serviceName = ContextUtils.getContextValue(ctx, ContextKey.SERVICE_NAME);
        for (Long hostId : hostIds) {
            hostServiceManager.unReserveHost(hostId, serviceType, serviceName);
        }
        log.info("Unreserve host done, hostIds={}, serviceType={}, serviceName={}", hostIds, serviceType, serviceName);
    }

    private void deleteServerInfo(Context ctx) {
        // All listed server ids are removed in a single DAO call rather than one call per server.
        List<Long> binlogServerIds = ContextUtils.getContextLongList(ctx, ContextKey.BINLOG_SERVER_IDS);
        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        binlogDaoManager.deleteServersById(binlogServerIds);
        log.info("Delete binlog servers info done, binlogServerIds={}", binlogServerIds);
    }

    @Override
    public void cancel() {

    }
}
