/*
 * Declares tenant-level binlog service actions, each keyed only by tenant id. Activate, deactivate
 * and modify return a task instance for the started work. Get returns the service model.
 */
package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.model.ActiveBinlogPreCheckResult;
import com.veldevel.ocp.binlog.model.TenantBinlogService;
import com.veldevel.ocp.binlog.request.ActivateTenantBinlogServiceRequest;
import com.veldevel.ocp.binlog.request.ActiveBinlogPreCheckRequest;
import com.veldevel.ocp.binlog.request.ModifyTenantBinlogServiceRequest;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

public interface TenantBinlogManager {

    /**
     * Returns the tenant's binlog service model rather than a task.
     */
    TenantBinlogService getTenantBinlogService(Long tenantId);

    /**
     * Keyed by tenant id, like the other calls.
     */
    TaskInstance activateTenantBinlogService(Long tenantId,
                                             ActivateTenantBinlogServiceRequest request);

    TaskInstance deactivateTenantBinlogService(Long tenantId);

    /**
     * Modification takes its own request type, separate from the activation request, and like
     * activation returns a task instance.
     */
    TaskInstance modifyTenantBinlogService(Long tenantId, ModifyTenantBinlogServiceRequest request);

    /**
     * Returns no task, unlike deactivate.
     */
    void deleteTenantBinlogServiceInfo(Long tenantId);

    /**
     * Returns a result at once instead of starting a task.
     */
    ActiveBinlogPreCheckResult activeTenantBinlogServicePreCheck(Long tenantId,
                                                                 ActiveBinlogPreCheckRequest request);

}
