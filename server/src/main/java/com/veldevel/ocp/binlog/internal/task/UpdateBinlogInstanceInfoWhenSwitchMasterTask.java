/*
 * Instance info update variant for a master switch: after the shared sync it sets the single
 * instance named in the context, within the context's binlog cluster, to SWITCH_MASTER, keeping
 * the base logging default for the start SCN hook.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;

public class UpdateBinlogInstanceInfoWhenSwitchMasterTask extends UpdateBinlogInstanceInfoTask {

    @Override
    protected void correctStatus(Context ctx) {
        Long binlogClusterId = ctx.getLong(ContextKey.BINLOG_CLUSTER_ID);
        String instanceName = ctx.get(ContextKey.BINLOG_INSTANCE_NAME);
        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        // The instance is addressed by name plus cluster id rather than by instance id.
        binlogDaoManager.updateBinlogInstanceStatus(
                instanceName, binlogClusterId, TenantBinlogServiceStatus.SWITCH_MASTER);
    }
}
