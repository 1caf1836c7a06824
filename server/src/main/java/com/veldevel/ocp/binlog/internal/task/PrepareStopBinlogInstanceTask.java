/*
 * Prepares a binlog instance stop. run only records target statuses in the shared Context and
 * changes nothing itself. The instance gets a STOPPED target, the cluster a RUNNING target, and
 * the tenant's binlog service a STOPPED target only when the named instance is the cluster's
 * master. rollback writes RUNNING statuses straight to the database through BinlogDaoManager. Both
 * methods need BINLOG_CLUSTER_ID and BINLOG_INSTANCE_NAME in the context.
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
public class PrepareStopBinlogInstanceTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare stop binlog instance";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context c) {
        // Stopping one instance keeps the cluster's target at RUNNING; only the instance itself is
        // targeted as STOPPED.
        c.put(ContextKey.TARGET_BINLOG_INSTANCE_STATUS, TenantBinlogServiceStatus.STOPPED.toString());
        c.put(ContextKey.TARGET_BINLOG_CLUSTER_STATUS, BinlogClusterStatus.RUNNING.name());

        Long binlogClusterId = ContextUtils.getContextLongValue(c, ContextKey.BINLOG_CLUSTER_ID);
        String instanceName = c.get(ContextKey.BINLOG_INSTANCE_NAME);
        BinlogInstanceHelper binlogInstanceHelper = BeanUtils.getBean(BinlogInstanceHelper.class);
        // If the instance is not the master, TARGET_TENANT_BINLOG_SERVICE_STATUS is left
        // untouched, keeping whatever value an earlier step put there, or staying absent.
        if (binlogInstanceHelper.isMasterInstance(binlogClusterId, instanceName)) {
            c.put(ContextKey.TARGET_TENANT_BINLOG_SERVICE_STATUS, TenantBinlogServiceStatus.STOPPED.toString());
        }
        return c;
    }

    @Override
    public Context retry(Context c) {
        // Retry changes neither the context nor the database.
        log.info("Do nothing when retry.");
        return c;
    }

    @Override
    public Context rollback(Context c) {
        Long binlogClusterId = ContextUtils.getContextLongValue(c, ContextKey.BINLOG_CLUSTER_ID);
        Long tenantId = ContextUtils.getContextLongValue(c, ContextKey.TENANT_ID);
        String instanceName = c.get(ContextKey.BINLOG_INSTANCE_NAME);
        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        // These writes ignore the targets run put in the context. Cluster and instance are set to
        // RUNNING directly, and the tenant service is also set to RUNNING when the instance is the
        // master.
        binlogDaoManager.updateClusterStatus(binlogClusterId, BinlogClusterStatus.RUNNING);
        log.info("Update binlog cluster {} status to RUNNING when rollback.", binlogClusterId);
        binlogDaoManager.updateBinlogInstanceStatus(instanceName, binlogClusterId, TenantBinlogServiceStatus.RUNNING);
        log.info("Update binlog instance {} status to RUNNING when rollback.", instanceName);
        BinlogInstanceHelper binlogInstanceHelper = BeanUtils.getBean(BinlogInstanceHelper.class);
        // Master status is checked again at rollback time, so the tenant service is reset only if
        // the instance is the master now.
        if (binlogInstanceHelper.isMasterInstance(binlogClusterId, instanceName)) {
            binlogDaoManager.updateTenantBinlogServiceStatus(tenantId, TenantBinlogServiceStatus.RUNNING);
            log.info("Update binlog service of tenant={} status to RUNNING when rollback.", tenantId);
        }
        return c;
    }

    @Override
    public void cancel() {}
}
