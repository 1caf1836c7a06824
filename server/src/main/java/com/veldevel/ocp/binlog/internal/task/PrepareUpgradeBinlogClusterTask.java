/*
 * Prepares a binlog cluster upgrade. run records RUNNING as the target for the servers, the
 * cluster and the tenant binlog services. rollback does not write fixed values; it rebuilds the
 * stored statuses from live checks. Rollback needs BINLOG_SERVER_IDS, BINLOG_INSTANCE_NAMES,
 * TENANT_IDS and BINLOG_CLUSTER_ID in the context; RecordBinlogInstanceNameTask writes the same
 * instance-names key.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.binlog.internal.BinlogOperationManagerImpl;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareUpgradeBinlogClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare upgrade binlog cluster";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        ctx.put(ContextKey.TARGET_BINLOG_SERVER_STATUS, BinlogServerStatus.RUNNING.name());
        ctx.put(ContextKey.TARGET_BINLOG_CLUSTER_STATUS, BinlogClusterStatus.RUNNING.name());
        ctx.put(ContextKey.TARGET_TENANT_BINLOG_SERVICE_STATUS, TenantBinlogServiceStatus.RUNNING.name());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // A retry leaves everything as it is; only a real rollback runs the status repair.
        if (ContextUtils.isRollback(ctx)) {
            log.info("Update binlog cluster, server, and instance status by checking whether the process exists during rollback.");
            List<Long> binlogServerIds = ContextUtils.getContextLongList(ctx, ContextKey.BINLOG_SERVER_IDS);
            List<String> binlogInstanceNames = ContextUtils.getContextList(ctx, ContextKey.BINLOG_INSTANCE_NAMES);
            List<Long> tenantIds = ContextUtils.getContextLongList(ctx, ContextKey.TENANT_IDS);
            Long binlogClusterId = ctx.getLong(ContextKey.BINLOG_CLUSTER_ID);
            BinlogOperationManagerImpl binlogOperationManager = BeanUtils.getBean(BinlogOperationManagerImpl.class);
            BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
            // Each tenant's stored service status follows whether its binlog service is active
            // right now: active gives RUNNING and inactive gives STOPPED. An empty TENANT_IDS list
            // skips this loop.
            tenantIds.forEach(tenantId -> {
                boolean tenantBinlogServiceActive =
                        binlogOperationManager.isTenantBinlogServiceActive(binlogClusterId, tenantId);
                TenantBinlogServiceStatus tenantBinlogServiceStatus = tenantBinlogServiceActive ?
                        TenantBinlogServiceStatus.RUNNING : TenantBinlogServiceStatus.STOPPED;
                log.info("Updated tenant {} Binlog service status to {}", tenantId, tenantBinlogServiceStatus);
                binlogDaoManager.updateTenantBinlogServiceStatus(tenantId, tenantBinlogServiceStatus);
            });
            // After the tenant statuses are set, one BinlogOperationManagerImpl call checks and
            // corrects the cluster, server and instance statuses together, using the recorded
            // server ids and instance names.
            binlogOperationManager.validateAndModifyAllStatus(binlogClusterId, binlogServerIds, binlogInstanceNames);
        } else {
            log.info("Do nothing when retry.");
        }
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
