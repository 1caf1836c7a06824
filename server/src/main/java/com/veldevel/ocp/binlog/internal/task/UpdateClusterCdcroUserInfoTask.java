/*
 * Subtask that stores the user name from CLUSTER_CDCRO_USERNAME as the system user name on the
 * binlog service of the context's tenant. Rollback and cancel do nothing, so the stored name stays
 * if later steps fail.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateClusterCdcroUserInfoTask implements Subtask {

    @Override
    public String getName() {
        return "Update cdcro user info";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = ctx.getLong(ContextKey.TENANT_ID);
        String username = ctx.get(ContextKey.CLUSTER_CDCRO_USERNAME);

        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        // Only the user name is written; the tenant id selects which service gets it.
        binlogDaoManager.updateTenantBinlogServiceSysUserName(tenantId, username);
        log.info("update cdcro user info success, username={}", username);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
