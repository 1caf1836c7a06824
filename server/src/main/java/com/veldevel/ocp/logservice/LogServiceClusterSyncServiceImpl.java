/*
 * Reconciles the stored status of a log service cluster, its servers and its zones with what the
 * agent on one of its hosts reports. syncLogServiceCluster skips clusters that are in operation,
 * deprecated, or have no servers. Otherwise it picks a server through selectServer and asks that
 * host's agent for its server and zone lists. An exception or an empty list counts as one failure.
 * Otherwise server and zone statuses are updated, the leader is refreshed and the failure state is
 * reset, with the cluster set to RUNNING if it was not. Per-cluster failure state lives in two
 * concurrent maps that persist across calls, so failures add up until a success clears them, and
 * the third consecutive failure marks the cluster UNAVAILABLE.
 */
package com.veldevel.ocp.logservice;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceZoneEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceServerStatus;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceZoneStatus;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.logservice.LogServiceAccessPoint;
import com.veldevel.ocp.executor.model.logservice.LogServiceServerInfo;
import com.veldevel.ocp.executor.model.logservice.LogServiceServerInnerStatus;
import com.veldevel.ocp.executor.model.logservice.LogServiceZoneInfo;
import com.veldevel.ocp.executor.model.logservice.LogServiceZoneInnerStatus;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceBaseRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceShowServerRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceShowZoneRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class LogServiceClusterSyncServiceImpl implements LogServiceClusterSyncService {

    /**
     * Number of consecutive failed syncs that marks a cluster UNAVAILABLE; the failure counter is
     * also capped at this value.
     */
    private static final int UNAVAILABLE_FAIL_THRESHOLD = 3;

    /**
     * For each cluster id, the ids of servers whose agent query failed since the last successful
     * sync; selectServer treats them as low priority, and onSyncSuccess clears the set.
     */
    private final Map<Long, Set<Long>> clusterIdToFailSet = new ConcurrentHashMap<>();
    /**
     * For each cluster id, the count of consecutive failed syncs. computeIfAbsent on these
     * concurrent maps gives every sync of the same cluster the same set and counter object.
     */
    private final Map<Long, AtomicInteger> clusterIdToFailCount = new ConcurrentHashMap<>();

    @Autowired
    private LogServiceDaoManager logServiceDaoManager;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    @Override
    public void syncLogServiceCluster(Long clusterId) {
        LogServiceClusterEntity cluster = logServiceDaoManager.nullSafeGet(clusterId);

        // Skipped syncs return before the failure state is looked up, so they neither count as
        // failures nor reset an earlier count.
        if (cluster.getStatus().isInOperation()) {
            log.info("Log service cluster {} is in operation, skip to sync", cluster.getName());
            return;
        }

        if (LogServiceClusterStatus.DEPRECATED.equals(cluster.getStatus())) {
            log.info("Log service cluster {} is deprecated, skip to sync", cluster.getName());
            return;
        }

        List<LogServiceServerEntity> allServers = listServers(cluster);
        List<LogServiceZoneEntity> allZones = listZones(cluster);
        // A cluster with no servers returns before any failure state is created for it, so it is
        // never counted as failed or marked UNAVAILABLE here.
        if (allServers.isEmpty()) {
            log.warn("Log service cluster {} has no servers, skip to sync", cluster.getName());
            return;
        }

        Set<Long> failSet = clusterIdToFailSet.computeIfAbsent(clusterId, k -> ConcurrentHashMap.newKeySet());
        AtomicInteger failCount = clusterIdToFailCount.computeIfAbsent(clusterId, k -> new AtomicInteger());

        LogServiceServerEntity selectedServer = selectServer(allServers, failSet);

        AgentExecutor executor;
        List<LogServiceServerInfo> serverInfos;
        List<LogServiceZoneInfo> zoneInfos;
        try {
            // Any exception from creating the executor or from either query is one failure charged
            // to the selected server; no status is written in that case because all updates come
            // after this block.
            executor = remoteExecutorFactory.createAgentExecutor(selectedServer.getHostId());
            LogServiceShowServerRequest showServerRequest = LogServiceShowServerRequest.builder()
                    .installPath(cluster.getAttributes().getInstallPath())
                    .runUser(cluster.getAttributes().getRunUser())
                    .build();
            serverInfos = executor.showLogServiceServers(showServerRequest);

            LogServiceShowZoneRequest showZoneRequest = LogServiceShowZoneRequest.builder()
                    .installPath(cluster.getAttributes().getInstallPath())
                    .runUser(cluster.getAttributes().getRunUser())
                    .build();
            zoneInfos = executor.showLogServiceZones(showZoneRequest);
        } catch (Exception ex) {
            log.warn("Failed to sync log service cluster info, clusterId={}, selectedServerId={}",
                    clusterId, selectedServer.getId(), ex);
            onSyncFailure(cluster, selectedServer, failSet, failCount);
            return;
        }

        // An empty server or zone list is handled like an exception: one failure is counted and no
        // server or zone status is changed.
        if (CollectionUtils.isEmpty(serverInfos) || CollectionUtils.isEmpty(zoneInfos)) {
            log.warn("Get empty zone/server list from agent, clusterId={}, selectedServerId={}",
                    clusterId, selectedServer.getId());
            onSyncFailure(cluster, selectedServer, failSet, failCount);
            return;
        }

        syncLogServiceServers(serverInfos, allServers, cluster);
        syncLogServiceZones(zoneInfos, allZones, cluster);
        // update log service cluster lm leader
        syncLogServiceClusterLmLeader(cluster, executor);

        onSyncSuccess(cluster, failSet, failCount);
    }

    private void syncLogServiceClusterLmLeader(LogServiceClusterEntity cluster, AgentExecutor executor) {
        if (executor == null) {
            log.warn("executor is null, clusterId={}", cluster.getId());
            return;
        }
        try {
            LogServiceBaseRequest baseRequest = new LogServiceBaseRequest();
            baseRequest.setInstallPath(cluster.getAttributes().getInstallPath());
            baseRequest.setRunUser(cluster.getAttributes().getRunUser());
            LogServiceAccessPoint accessPoint = executor.showLogServiceAccessPoint(baseRequest);
            // A missing access point or a blank leader leaves the stored leader unchanged.
            if (accessPoint == null || StringUtils.isBlank(accessPoint.getLmLeader())) {
                log.warn("updateLogServiceLmLeader fail, clusterId={}, accessPoint={}", cluster.getId(),
                        JsonUtils.toJsonString(accessPoint));
                return;
            }

            logServiceDaoManager.updateLogServiceLmLeader(cluster.getId(), accessPoint.getLmLeader());
        } catch (Exception ex) {
            log.error("updateLogServiceLmLeader error, clusterId={}, e", cluster.getId(), ex);
        }
    }

    private void onSyncSuccess(LogServiceClusterEntity cluster, Set<Long> failSet, AtomicInteger failCount) {
        failSet.clear();
        failCount.set(0);
        // The status compared is the one loaded at the start of the sync, so RUNNING is written
        // only when the cluster was in another state when the sync began.
        if (!LogServiceClusterStatus.RUNNING.equals(cluster.getStatus())) {
            logServiceDaoManager.updateLogServiceClusterStatus(cluster.getId(), LogServiceClusterStatus.RUNNING);
            log.info("Log service cluster recovered to RUNNING, clusterId={}", cluster.getId());
        }
    }

    private void onSyncFailure(LogServiceClusterEntity cluster, LogServiceServerEntity selectedServer,
            Set<Long> failSet, AtomicInteger failCount) {
        failSet.add(selectedServer.getId());
        // The counter saturates: successive failures give 1, 2, 3, 3, and so on. The cluster
        // status is written at 3 and again on any later failure whose loaded status is not already
        // UNAVAILABLE.
        int count = failCount.updateAndGet(c -> Math.min(c + 1, UNAVAILABLE_FAIL_THRESHOLD));
        log.warn("Sync failed, clusterId={}, serverId={}, failCount={}",
                cluster.getId(), selectedServer.getId(), count);
        if (count >= UNAVAILABLE_FAIL_THRESHOLD
                && !LogServiceClusterStatus.UNAVAILABLE.equals(cluster.getStatus())) {
            logServiceDaoManager.updateLogServiceClusterStatus(cluster.getId(), LogServiceClusterStatus.UNAVAILABLE);
            log.error("Log service cluster marked UNAVAILABLE, clusterId={}, recentFailedServerIds={}",
                    cluster.getId(), failSet);
        }
    }

    private void syncLogServiceZones(List<LogServiceZoneInfo> zoneInfos, List<LogServiceZoneEntity> allZones,
            LogServiceClusterEntity cluster) {
        if (CollectionUtils.isEmpty(zoneInfos)) {
            return;
        }
        // Zones are matched by name; reports with a null name are dropped, and for duplicate names
        // the first report wins.
        Map<String, LogServiceZoneInfo> zoneInfoMap = zoneInfos.stream()
                .filter(info -> info.getZoneName() != null)
                .collect(Collectors.toMap(LogServiceZoneInfo::getZoneName, z -> z, (a, b) -> a));
        List<Long> runningZoneIds = new ArrayList<>();
        List<Long> unavailableZoneIds = new ArrayList<>();
        for (LogServiceZoneEntity zone : allZones) {
            LogServiceZoneStatus current = zone.getStatus();
            // Zones in an operation or STOPPED keep their status whatever the agent reports.
            if (current.isOperation() || LogServiceZoneStatus.STOPPED.equals(current)) {
                continue;
            }
            LogServiceZoneInfo info = zoneInfoMap.get(zone.getName());
            // A zone absent from the report counts as not active, so it moves to UNAVAILABLE just
            // as a reported non-ACTIVE zone does.
            boolean active = info != null && LogServiceZoneInnerStatus.ACTIVE.equals(info.getStatus());
            if (active) {
                if (!LogServiceZoneStatus.RUNNING.equals(current)) {
                    runningZoneIds.add(zone.getId());
                }
                continue;
            }
            if (!LogServiceZoneStatus.UNAVAILABLE.equals(current)) {
                unavailableZoneIds.add(zone.getId());
            }
        }
        // Each target status takes at most one batch update, and the batch holds only zones whose
        // status actually changes.
        if (!runningZoneIds.isEmpty()) {
            logServiceDaoManager.batchUpdateLogServiceZoneStatus(runningZoneIds, LogServiceZoneStatus.RUNNING);
            log.info("Updated zones to RUNNING, clusterId={}, zoneIds={}", cluster.getId(), runningZoneIds);
        }
        if (!unavailableZoneIds.isEmpty()) {
            logServiceDaoManager.batchUpdateLogServiceZoneStatus(unavailableZoneIds, LogServiceZoneStatus.UNAVAILABLE);
            log.info("Updated zones to UNAVAILABLE, clusterId={}, zoneIds={}", cluster.getId(), unavailableZoneIds);
        }
    }

    private void syncLogServiceServers(List<LogServiceServerInfo> serverInfos, List<LogServiceServerEntity> allServers,
            LogServiceClusterEntity cluster) {
        if (CollectionUtils.isEmpty(serverInfos)) {
            return;
        }
        // Servers are matched by address string; null addresses are dropped, and for duplicate
        // addresses the first report wins.
        Map<String, LogServiceServerInfo> serverInfoMap = serverInfos.stream()
                .filter(info -> info.getServerAddr() != null)
                .collect(Collectors.toMap(LogServiceServerInfo::getServerAddr, s -> s, (a, b) -> a));

        List<Long> runningServerIds = new ArrayList<>();
        List<Long> unavailableServerIds = new ArrayList<>();
        for (LogServiceServerEntity server : allServers) {
            LogServiceServerStatus current = server.getStatus();
            if (current.isOperation() || LogServiceServerStatus.STOPPED.equals(current)) {
                continue;
            }
            // A server whose stored address has no exact match in the report counts as not active
            // and moves to UNAVAILABLE unless it is in an operation or STOPPED.
            LogServiceServerInfo info = serverInfoMap.get(server.getAddress());
            boolean active = info != null && LogServiceServerInnerStatus.ACTIVE.equals(info.getStatus());
            if (active) {
                if (!LogServiceServerStatus.RUNNING.equals(current)) {
                    runningServerIds.add(server.getId());
                }
                continue;
            }
            if (!LogServiceServerStatus.UNAVAILABLE.equals(current)) {
                unavailableServerIds.add(server.getId());
            }
        }
        if (!runningServerIds.isEmpty()) {
            logServiceDaoManager.batchUpdateLogServiceServerStatus(runningServerIds, LogServiceServerStatus.RUNNING);
            log.info("Updated servers to RUNNING, clusterId={}, serverIds={}", cluster.getId(), runningServerIds);
        }
        if (!unavailableServerIds.isEmpty()) {
            logServiceDaoManager.batchUpdateLogServiceServerStatus(unavailableServerIds,
                    LogServiceServerStatus.UNAVAILABLE);
            log.info("Updated servers to UNAVAILABLE, clusterId={}, serverIds={}",
                    cluster.getId(), unavailableServerIds);
        }
    }

    private LogServiceServerEntity selectServer(List<LogServiceServerEntity> allServers,
            Set<Long> lowPriorityServerIds) {
        Set<Long> lowPriority = lowPriorityServerIds == null ? Collections.emptySet() : lowPriorityServerIds;
        // Tier one is RUNNING servers that have not failed recently. For example, with A RUNNING
        // and failed, and B UNAVAILABLE and not failed, tier one is empty and tier two yields B.
        List<LogServiceServerEntity> runningPreferred = allServers.stream()
                .filter(server -> LogServiceServerStatus.RUNNING.equals(server.getStatus()))
                .filter(server -> !lowPriority.contains(server.getId()))
                .toList();
        if (CollectionUtils.isNotEmpty(runningPreferred)) {
            return randomPick(runningPreferred);
        }
        List<LogServiceServerEntity> nonLowPriority = allServers.stream()
                .filter(server -> !lowPriority.contains(server.getId()))
                .toList();
        if (CollectionUtils.isNotEmpty(nonLowPriority)) {
            return randomPick(nonLowPriority);
        }
        // When every server has failed recently, the pick is uniform over all servers, so failed
        // hosts can still be tried again.
        return randomPick(allServers);
    }

    private List<LogServiceServerEntity> listServers(LogServiceClusterEntity cluster) {
        // Null zones and null servers are skipped, and zones with a null server list contribute no
        // servers.
        if (cluster.getZones() == null) {
            return Collections.emptyList();
        }
        return cluster.getZones().stream()
                .filter(Objects::nonNull)
                .flatMap(zone -> zone.getServers() == null ? Stream.empty()
                        : zone.getServers().stream())
                .filter(Objects::nonNull)
                .toList();
    }

    private List<LogServiceZoneEntity> listZones(LogServiceClusterEntity cluster) {
        if (cluster.getZones() == null) {
            return Collections.emptyList();
        }
        return cluster.getZones().stream()
                .filter(Objects::nonNull)
                .toList();
    }

    private LogServiceServerEntity randomPick(List<LogServiceServerEntity> servers) {
        // nextInt needs a positive bound, so the list must not be empty; syncLogServiceCluster has
        // already returned when allServers is empty, and the first two tiers are only picked from
        // when non-empty.
        return servers.get(ThreadLocalRandom.current().nextInt(servers.size()));
    }
}
