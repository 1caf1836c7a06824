/*
 * Prepare step for changing a tenant's binlog service: run only records RUNNING as the target
 * tenant binlog service status, and rollback and cancel leave everything as is.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;

public class PrepareModifyTenantBinlogServiceTask implements Subtask {
    @Override
    public String getName() {
        return "Prepare modify binlog tenant service";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public Context run(Context c) {
        // Set unconditionally; no ids are read from the context.
        c.put(ContextKey.TARGET_TENANT_BINLOG_SERVICE_STATUS, TenantBinlogServiceStatus.RUNNING.toString());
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
