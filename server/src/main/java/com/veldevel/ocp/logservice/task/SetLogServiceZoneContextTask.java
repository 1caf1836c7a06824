/*
 * Chooses the zone to work on next and publishes it, with that zone's host ids, into the task
 * context. Without ZONE_NAME in the context it takes the first entry of ZONE_NAMES. Otherwise it
 * moves to the zone after the current one, wrapping from the last back to the first. Host ids are
 * read under a key from hostIdsKey built from the inner cluster id, cluster name and chosen zone.
 * HOST_IDS is written only when that list is non-empty, so an earlier HOST_IDS value stays
 * otherwise.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class SetLogServiceZoneContextTask implements Subtask {

    private static final String HOST_IDS_SUFFIX = ".host_ids";

    @Override
    public String getName() {
        return "Set log service zone context";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context c) {
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.LOG_SERVICE_CLUSTER_ID);
        String clusterName = ContextUtils.getContextValue(c, ContextKey.LOG_SERVICE_CLUSTER_NAME);
        List<String> zones = ContextUtils.getContextList(c, ContextKey.ZONE_NAMES);
        String operatingZone = ContextUtils.getContextValue(c, ContextKey.ZONE_NAME);
        LogServiceClusterEntity cluster = Beans.logServiceDaoManager().nullSafeGet(clusterId);
        Long innerClusterId = cluster.getInnerClusterId();
        if (operatingZone != null) {
            // advance to the zone after the current one, wrapping around; unknown zones stay as they are
            int idx = 0;
            for (String zone : zones) {
                idx++;
                if (zone.equals(operatingZone)) {
                    // Example: for zones [z1, z2, z3] with current z3, idx is 3 at the match and 3
                    // % 3 = 0, so z1 is picked. With current z1 the result is z2.
                    operatingZone = zones.get(idx % zones.size());
                    break;
                }
            }
        } else {
            // ZONE_NAMES must be non-empty, since get(0) on an empty list throws.
            operatingZone = zones.get(0);
        }
        c.put(ContextKey.ZONE_NAME, operatingZone);
        log.info("Set operating zone to {}", operatingZone);
        // The key uses the cluster's innerClusterId, not the metadb clusterId read from the
        // context.
        List<String> hostIds = c.getList(hostIdsKey(innerClusterId, clusterName, operatingZone));
        if (CollectionUtils.isNotEmpty(hostIds)) {
            c.putList(ContextKey.HOST_IDS, hostIds);
            log.info("Set zone context, zoneName={}, hostIds={}", operatingZone, hostIds);
        }

        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {

    }

    /**
     * Builds keys such as "12.c1.z1.host_ids" from 12, "c1" and "z1". Anything storing these lists
     * must build the key the same way, and null parts become "null" through string concatenation.
     */
    public static String hostIdsKey(Long clusterId, String clusterName, String zoneName) {
        return clusterId + "." + clusterName + "." + zoneName + HOST_IDS_SUFFIX;
    }
}
