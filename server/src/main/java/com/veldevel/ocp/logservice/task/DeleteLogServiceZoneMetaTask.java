/*
 * Removes the stored metadata of one zone, named by the ZONE_NAME context key, within the cluster
 * given by LOG_SERVICE_CLUSTER_ID. Only the record is deleted: no agent request is sent, and
 * rollback restores nothing.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteLogServiceZoneMetaTask implements Subtask {

    @Override
    public String getName() {
        return "Delete log service zone meta";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context c) {
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.LOG_SERVICE_CLUSTER_ID);
        // Unlike AddLogServiceZoneTask, which takes the parallel value of LOG_SERVICE_ZONE_NAMES,
        // this reads a single ZONE_NAME value, so each instance handles exactly one zone.
        String zoneName = ContextUtils.getContextValue(c, ContextKey.ZONE_NAME);
        log.info("Begin to delete log service zone meta, clusterId={}, zoneName={}", clusterId, zoneName);
        // Both the cluster id and the zone name are passed, and the context is returned unchanged
        // afterwards.
        Beans.logServiceDaoManager().deleteZoneMeta(clusterId, zoneName);
        log.info("Deleted log service zone meta, clusterId={}, zoneName={}", clusterId, zoneName);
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
