/*
 * Reserves the hosts listed in HOST_IDS for a log service cluster through the host service
 * manager, and on rollback releases them. Reservation is done one host at a time because each host
 * may need a different package. The host's server record gives its zone, and the zone name selects
 * a package name from MIX_RPM_NAMES. Rollback needs only the cluster's service name, so it
 * releases each host without looking up packages.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ReserveLogServiceHostTask implements Subtask {

    @Override
    public String getName() {
        return "Reserve log service host";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context c) {
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.LOG_SERVICE_CLUSTER_ID);
        LogServiceClusterEntity cluster =
            Beans.logServiceDaoManager().nullSafeGet(clusterId);

        List<Long> hostIds = ContextUtils.getContextLongList(c, ContextKey.HOST_IDS);
        log.info("Reserve hosts for log service, " + "clusterId={}, hostIds={}", clusterId, hostIds);
        // The cluster version is passed along with the reservation, and each host gets the id of
        // the package its zone installs (MIX_RPM_NAMES maps zone name to package name).
        Map<String, String> zone2RpmNames = MapUtils.toMap(c.get(ContextKey.MIX_RPM_NAMES), String.class, String.class);
        // Example: host 7 whose server sits in zone z1, with MIX_RPM_NAMES {z1: pkgA}, is reserved
        // with the id of package pkgA. A second host in zone z2 is reserved in its own call, with
        // z2's package id.
        for (Long hostId : hostIds) {
            String zoneName = Beans.logServiceDaoManager().nullSafeGetServerByHostId(hostId).getZone().getName();
            // A zone with no entry in the map passes a null package name to the lookup.
            Long packageId = Beans.softwarePackageService().nullSafeGetPackageByName(zone2RpmNames.get(zoneName)).getId();
            Beans.hostServiceManager().reserveHosts(List.of(hostId), HostServiceType.LOG_SERVICE,
                cluster.serviceName(), cluster.getVersion(), packageId);
        }
        log.info("Reserved hosts for log service, " + "clusterId={}, hostIds={}", clusterId, hostIds);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.LOG_SERVICE_CLUSTER_ID);
        LogServiceClusterEntity cluster =
            Beans.logServiceDaoManager().nullSafeGet(clusterId);

        List<Long> hostIds = ContextUtils.getContextLongList(c, ContextKey.HOST_IDS);
        log.info("Unreserve hosts for log service rollback, " + "clusterId={}, hostIds={}", clusterId, hostIds);
        // Each host is released under the LOG_SERVICE type and the same service name used when
        // reserving, so reservation and release stay paired host by host.
        for (Long hostId : hostIds) {
            Beans.hostServiceManager().unReserveHost(hostId, HostServiceType.LOG_SERVICE,
                cluster.serviceName());
        }
        return c;
    }

    @Override
    public void cancel() {
        // do nothing
    }
}
