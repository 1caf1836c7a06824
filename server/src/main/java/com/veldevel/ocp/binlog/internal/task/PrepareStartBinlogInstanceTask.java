/*
 * Prepares starting one binlog instance of a cluster. run sets RUNNING as the target instance and
 * cluster status, and also as the target tenant binlog service status when the instance is the
 * cluster's master. retry is a logged no-op. rollback keeps the cluster RUNNING but marks the
 * instance STOPPED in the store, and marks the tenant service STOPPED too when the instance is the
 * master.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.binlog.internal.helper.BinlogInstanceHelper;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareStartBinlogInstanceTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare start binlog instance";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public Context run(Context c) {
        // The instance and tenant statuses are stored via TenantBinlogServiceStatus.toString(),
        // while the cluster status is stored via name().
        c.put(ContextKey.TARGET_BINLOG_INSTANCE_STATUS, TenantBinlogServiceStatus.RUNNING.toString());
        c.put(ContextKey.TARGET_BINLOG_CLUSTER_STATUS, BinlogClusterStatus.RUNNING.name());
        Long binlogClusterId = ContextUtils.getContextLongValue(c, ContextKey.BINLOG_CLUSTER_ID);
        String instanceName = c.get(ContextKey.BINLOG_INSTANCE_NAME);
        BinlogInstanceHelper binlogInstanceHelper = BeanUtils.getBean(BinlogInstanceHelper.class);
        // The tenant service target is set only for the master; starting a non-master instance
        // leaves that key unset.
        if (binlogInstanceHelper.isMasterInstance(binlogClusterId, instanceName)) {
            c.put(ContextKey.TARGET_TENANT_BINLOG_SERVICE_STATUS, TenantBinlogServiceStatus.RUNNING.toString());
        }
        return c;
    }

    @Override
    public Context retry(Context c) {
        log.info("Do nothing when retry.");
        return c;
    }


    @Override
    public Context rollback(Context c) {
        Long binlogClusterId = ContextUtils.getContextLongValue(c, ContextKey.BINLOG_CLUSTER_ID);
        Long tenantId = ContextUtils.getContextLongValue(c, ContextKey.TENANT_ID);
        String instanceName = c.get(ContextKey.BINLOG_INSTANCE_NAME);
        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        // The cluster is set to RUNNING rather than STOPPED, so undoing one instance start does
        // not stop the cluster as a whole.
        binlogDaoManager.updateClusterStatus(binlogClusterId, BinlogClusterStatus.RUNNING);
        log.info("Update binlog cluster {} status to RUNNING when rollback.", binlogClusterId);
        binlogDaoManager.updateBinlogInstanceStatus(instanceName, binlogClusterId,
            TenantBinlogServiceStatus.STOPPED);
        log.info("Update binlog instance {} status to STOPPED when rollback.", instanceName);
        BinlogInstanceHelper binlogInstanceHelper = BeanUtils.getBean(BinlogInstanceHelper.class);
        // Example: for a master instance the rollback writes three records (cluster RUNNING,
        // instance STOPPED, tenant service STOPPED); for any other instance it writes only the
        // first two.
        if (binlogInstanceHelper.isMasterInstance(binlogClusterId, instanceName)) {
            binlogDaoManager.updateTenantBinlogServiceStatus(tenantId,
                TenantBinlogServiceStatus.STOPPED);
            log.info("Update binlog service of tenant={} status to STOPPED when rollback.",
                tenantId);
        }
        return c;
    }

    @Override
    public void cancel() {
    }
}
