/*
 * Reads the tenant id and a target status string from the task context, converts the string to a
 * TenantBinlogServiceStatus, and stores that status for the tenant through BinlogDaoManager. It
 * then returns the same context. Rollback and cancel do nothing, so a status written by run stays
 * in place if a later step fails.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateTenantBinlogServiceStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Update tenant binlog service status";
    }

    @Override
    public int getDefaultTimeout() {
        return 180;
    }

    @Override
    public Context run(Context c) {
        Long tenantId = ContextUtils.getTenantId(c);
        String statusStr = c.get(ContextKey.TARGET_TENANT_BINLOG_SERVICE_STATUS);
        // The context holds the status as a string, so it is converted to the enum before the DAO
        // call that expects the typed value.
        TenantBinlogServiceStatus status = TenantBinlogServiceStatus.fromValue(statusStr);

        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        binlogDaoManager.updateTenantBinlogServiceStatus(tenantId, status);
        log.info("update tenant binlog service status success, tenantId={}, status={}", tenantId, status);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {

    }
}
