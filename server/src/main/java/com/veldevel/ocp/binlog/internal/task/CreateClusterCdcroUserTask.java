/*
 * Creates the cdcro user for the tenant's cluster and stores the returned username and password in
 * the context. They are stored under the CLUSTER_CDCRO_* keys that CreateTenantBinlogServiceTask
 * later reads. Rollback leaves the created user in place.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.CdcroUserService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CreateClusterCdcroUserTask implements Subtask {

    @Override
    public String getName() {
        return "Create cluster cdcro user";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public Context run(Context c) {
        Long tenantId = c.getLong(ContextKey.TENANT_ID);

        CdcroUserService cdcroUserService = BeanUtils.getBean(CdcroUserService.class);
        CdcroUserService.CreateCdcroUserResult result = cdcroUserService.createClusterCdcroUser(tenantId);
        // Later subtasks depend on these two entries, so this task must run before the tenant
        // binlog service is created.
        c.put(ContextKey.CLUSTER_CDCRO_USERNAME, result.getUsername());
        c.put(ContextKey.CLUSTER_CDCRO_PASSWORD, result.getPassword());
        // Only the username is logged; the password stays in the context.
        log.info("create cluster cdc user success, username={}", result.getUsername());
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
