/*
 * Adds one zone to an existing log service cluster. The zone name is read as the parallel value of
 * the zone-names context key, and the matching zone entity is looked up among the cluster's stored
 * zones. Its region id is resolved to a region name. The request, carrying the cluster's install
 * path and run user, is sent through the host of the first server in the first zone. Rollback and
 * cancel do nothing.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceZoneEntity;
import com.veldevel.ocp.core.model.host.Region;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceAddZoneRequest;
import com.veldevel.ocp.service.task.util.AgentAsyncTaskHelper;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AddLogServiceZoneTask implements Subtask {

    @Override
    public String getName() {
        return "Add log service zone";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context c) {
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.LOG_SERVICE_CLUSTER_ID);
        String zoneName = ContextUtils.getContextParallelValue(c, ContextKey.LOG_SERVICE_ZONE_NAMES);
        LogServiceClusterEntity cluster = Beans.logServiceDaoManager().nullSafeGet(clusterId);
        // The target host is the first server of the first zone, so the cluster must already hold
        // at least one zone with a server. An empty zone or server list throws
        // IndexOutOfBoundsException here, before any request is built.
        Long hostId = cluster.getZones().get(0).getServers().get(0).getHostId();
        // Zone names are matched exactly and in list order, so with duplicate names the first one
        // wins. A name missing from the cluster fails the task with COMMON_ILLEGAL_STATE, carrying
        // that name.
        LogServiceZoneEntity zone = cluster.getZones().stream()
                .filter(z -> zoneName.equals(z.getName()))
                .findFirst()
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.COMMON_ILLEGAL_STATE, zoneName));
        // The region service turns the zone's stored region id into the region name that the agent
        // request carries.
        Region region = Beans.regionService().findRegion(zone.getRegionId());
        LogServiceAddZoneRequest request = LogServiceAddZoneRequest.builder()
                .installPath(cluster.getAttributes().getInstallPath())
                .runUser(cluster.getAttributes().getRunUser())
                .zoneName(zoneName)
                .regionName(region.getName())
                .build();
        request.setTaskToken(AgentAsyncTaskHelper.generateToken());
        log.info("Begin to add log service zone, clusterId={}, zoneName={}, hostId={}", clusterId, zoneName, hostId);
        AgentAsyncTaskHelper.addLogServiceZone(request, hostId);
        log.info("Added log service zone, clusterId={}, zoneName={}", clusterId, zoneName);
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
