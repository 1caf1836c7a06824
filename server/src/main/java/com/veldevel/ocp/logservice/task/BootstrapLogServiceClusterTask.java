/*
 * Bootstraps a whole log service cluster from its stored metadata in one agent call. run gathers
 * the servers of every zone in list order and takes the first as the bootstrap server. That
 * server's install path, run user and host id drive the request, and each server becomes a node
 * spec with its region, zone and address. The object store URL comes from LogServiceClusterHelper
 * for this cluster. After the agent returns, the reported lmLeader is written to the cluster
 * record. A failure in that write is only logged, so the bootstrap still completes. Rollback and
 * cancel do nothing.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceZoneEntity;
import com.veldevel.ocp.core.model.host.Region;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.model.logservice.LogServiceBootstrapResult;
import com.veldevel.ocp.executor.model.logservice.LogServiceNodeSpec;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceBootstrapRequest;
import com.veldevel.ocp.logservice.LogServiceClusterHelper;
import com.veldevel.ocp.logservice.LogServiceDaoManager;
import com.veldevel.ocp.service.task.util.AgentAsyncTaskHelper;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class BootstrapLogServiceClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Bootstrap log service cluster";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public Context run(Context c) {
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.LOG_SERVICE_CLUSTER_ID);
        LogServiceDaoManager serviceDaoManager = Beans.logServiceDaoManager();
        LogServiceClusterEntity cluster = serviceDaoManager.nullSafeGet(clusterId);
        // getServers drops zones with no servers. If the cluster has no servers at all, the list
        // is empty and servers.get(0) throws before any request is sent.
        List<LogServiceServerEntity> servers = getServers(cluster);
        // Unlike the add and delete tasks, install path and run user here come from the bootstrap
        // server's own record, not from the cluster attributes.
        LogServiceServerEntity bootstrapServer = servers.get(0);

        String objectStoreUrl = BeanUtils.getBean(LogServiceClusterHelper.class).generateObjectStoreUrl(cluster);
        LogServiceBootstrapRequest request = LogServiceBootstrapRequest.builder()
                .installPath(bootstrapServer.getInstallPath())
                .runUser(bootstrapServer.getRunUser())
                .objectStoreUrl(objectStoreUrl)
                .nodes(servers.stream().map(this::toNodeSpec).collect(Collectors.toList()))
                .build();
        request.setTaskToken(AgentAsyncTaskHelper.generateToken());
        log.info("Begin to bootstrap log service cluster, clusterId={}, innerClusterId={}, hostId={}, serverCount={}",
                cluster.getId(), cluster.getInnerClusterId(), bootstrapServer.getHostId(), servers.size());
        LogServiceBootstrapResult result = AgentAsyncTaskHelper.bootstrapLogService(request,
                bootstrapServer.getHostId());
        log.info("Bootstrapped log service cluster, clusterId={}, innerClusterId={}, hostId={}", cluster.getId(),
                cluster.getInnerClusterId(), bootstrapServer.getHostId());
        // The bootstrap host id is passed only so the warning logs can name it.
        updateLogServiceLmLeaderFailSafe(result, cluster, serviceDaoManager, bootstrapServer.getHostId());
        return c;
    }

    /**
     * Every Exception from the update is caught and logged, so a metadata write failure after a
     * successful bootstrap does not fail the subtask. A null result, or an lmLeader that is null,
     * empty or whitespace, skips the write and logs a warning instead.
     */
    private void updateLogServiceLmLeaderFailSafe(LogServiceBootstrapResult result, LogServiceClusterEntity cluster,
            LogServiceDaoManager serviceDaoManager, Long hostId) {
        try {
            if (result != null && StringUtils.isNotBlank(result.getLmLeader())) {
                serviceDaoManager.updateLogServiceLmLeader(cluster.getId(), result.getLmLeader());
            } else {
                log.warn("bootstrapped log service cluster lmLeader is null, clusterId={}, innerClusterId={}, hostId={}",
                        cluster.getId(), cluster.getInnerClusterId(), hostId);
            }
        } catch (Exception e) {
            log.warn("Failed to update log service cluster lmLeader, clusterId={}, innerClusterId={}, hostId={}",
                    cluster.getId(), cluster.getInnerClusterId(), hostId, e);
        }
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {

    }

    /**
     * emptyIfNull turns a null zone list into an empty one. The isNotEmpty filter then drops zones
     * whose server list is null or empty before flatMap. For example, zones A{s1,s2}, B{}, C{s3}
     * give [s1, s2, s3].
     */
    private List<LogServiceServerEntity> getServers(LogServiceClusterEntity cluster) {
        return CollectionUtils.emptyIfNull(cluster.getZones()).stream()
                .map(LogServiceZoneEntity::getServers)
                .filter(CollectionUtils::isNotEmpty)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * The zone comes from the server's own zone reference, so every server must be linked to a
     * zone whose region id the region service can resolve.
     */
    private LogServiceNodeSpec toNodeSpec(LogServiceServerEntity server) {
        LogServiceZoneEntity zone = server.getZone();
        Region region = Beans.regionService().findRegion(zone.getRegionId());
        return LogServiceNodeSpec.builder()
                .regionName(region.getName())
                .zoneName(zone.getName())
                .serverAddress(server.getAddress())
                .build();
    }
}
