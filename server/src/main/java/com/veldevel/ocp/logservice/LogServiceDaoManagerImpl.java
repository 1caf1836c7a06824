/*
 * Keeps the database records for log service clusters, their zones and their servers, and gives
 * other services one place to read, create, update and delete them. Creation works top down: the
 * cluster row is saved first so zones can point at its id, then zones are saved so servers can
 * point at them. Each new server takes its paths, run user and ports from the cluster's install
 * settings, and its ip from the host record. Deletion works bottom up, with servers removed before
 * zones and zones before the cluster. Each writing method runs in a transaction that rolls back on
 * any exception, so a failed lookup partway through leaves none of that call's rows behind.
 */
package com.veldevel.ocp.logservice;

import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.RegionRepository;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterAttributes;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceZoneEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceServerStatus;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceZoneStatus;
import com.veldevel.ocp.core.metadb.repo.logservice.repository.LogServiceClusterRepository;
import com.veldevel.ocp.core.metadb.repo.logservice.repository.LogServiceServerRepository;
import com.veldevel.ocp.core.metadb.repo.logservice.repository.LogServiceZoneRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.logservice.model.LogServiceInstallAttributes;
import com.veldevel.ocp.logservice.param.AddLogServiceServerParam;
import com.veldevel.ocp.logservice.param.AddLogServiceZoneParam;
import com.veldevel.ocp.logservice.param.CreateLogServiceClusterParam;
import com.veldevel.ocp.logservice.param.ListLogServiceClusterParam;
import com.veldevel.ocp.service.common.SequenceService;
import com.veldevel.ocp.service.compute.HostDaoManager;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class LogServiceDaoManagerImpl implements LogServiceDaoManager {
    /**
     * Name of the sequence that supplies the inner cluster id. One value is drawn for each created
     * cluster, apart from the row id that the repository assigns.
     */
    private static final String SEQ_LOG_SERVICE_CLUSTER_ID = "seq-log-service-cluster-id";

    @Autowired
    private LogServiceClusterRepository logServiceClusterRepository;

    @Autowired
    private LogServiceZoneRepository logServiceZoneRepository;

    @Autowired
    private LogServiceServerRepository logServiceServerRepository;

    @Autowired
    private RegionRepository regionRepository;

    @Autowired
    private HostDaoManager hostDaoManager;

    @Autowired
    private SequenceService sequenceService;

    /**
     * A null pageable becomes Pageable.unpaged(), so the single page then holds every cluster that
     * matches the filters.
     */
    public Page<LogServiceClusterEntity> listClusters(ListLogServiceClusterParam param, Pageable pageable) {
        return logServiceClusterRepository.findAll(buildSpecification(param), pageable == null ? Pageable.unpaged()
                : pageable);
    }

    @Override
    public List<LogServiceClusterEntity> listAllClusters(ListLogServiceClusterParam param) {
        // Uses the same filters as listClusters but returns a plain list with no paging.
        return logServiceClusterRepository.findAll(buildSpecification(param));
    }

    public Optional<LogServiceClusterEntity> findCluster(Long id) {
        return logServiceClusterRepository.findById(id);
    }

    @Override
    public LogServiceClusterEntity nullSafeGet(Long id) {
        // Throws a not-found error naming the entity type and the id when no row matches. The
        // other nullSafeGet methods follow the same pattern.
        return findCluster(id).orElseThrow(() ->
                ExceptionUtils.newException(ErrorCodes.COMMON_NOT_FOUND, "LogServiceCluster", id));
    }

    @Override
    public boolean existsClusterByName(String name) {
        // Looks for an exact name match, unlike the list methods, which match any part of the
        // name.
        return logServiceClusterRepository.findByName(name).isPresent();
    }

    @Override
    public LogServiceServerEntity nullSafeGetServerByHostId(Long hostId) {
        // Finds the server by the id of its host, not by the server's own id as
        // nullSafeGetServerById does.
        return logServiceServerRepository.findByHostId(hostId).orElseThrow(() ->
                ExceptionUtils.newException(ErrorCodes.COMMON_NOT_FOUND, "LogServiceServer", hostId));
    }

    @Override
    public LogServiceServerEntity nullSafeGetServerById(Long serverId) {
        return logServiceServerRepository.findById(serverId).orElseThrow(() ->
                ExceptionUtils.newException(ErrorCodes.COMMON_NOT_FOUND, "LogServiceServer", serverId));
    }

    @Override
    public List<LogServiceServerEntity> nullSafeGetServers(List<Long> serverIds) {
        // Duplicates are removed first so that the size check compares like with like. For
        // example, ids [3, 3, 5] become [3, 5], so two found rows count as complete rather than
        // one short.
        List<Long> distinctIds = serverIds.stream().distinct().toList();
        List<LogServiceServerEntity> servers = logServiceServerRepository.findAllById(distinctIds);
        // A size mismatch means some ids have no row. Only those ids go into the error: asking for
        // [3, 5, 8] when 8 is absent reports [8].
        if (servers.size() != distinctIds.size()) {
            // 找出缺失的serverId
            Set<Long> foundIds = servers.stream()
                    .map(LogServiceServerEntity::getId)
                    .collect(Collectors.toSet());
            List<Long> missingIds = distinctIds.stream()
                    .filter(id -> !foundIds.contains(id))
                    .toList();
            throw ExceptionUtils.newException(
                    ErrorCodes.COMMON_NOT_FOUND, "LogServiceServer", missingIds);
        }
        return servers;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public LogServiceClusterEntity saveCreateClusterMeta(CreateLogServiceClusterParam param) {
        log.info("Begin to save log service cluster meta, clusterName={}, version={}",
                param.getName(), param.getVersion());
        // The cluster attributes below and every server row in the loop take their paths, run user
        // and ports from these install settings, so all servers of the new cluster start with the
        // same values. The rpc port is stored as svrPort and the local storage path as
        // logDiskPath.
        LogServiceInstallAttributes installAttributes = param.getInstallAttributes();
        LogServiceClusterAttributes attributes = LogServiceClusterAttributes.builder()
                .installPath(installAttributes.getInstallPath())
                .runPath(installAttributes.getInstallPath())
                .runUser(installAttributes.getRunUser())
                .svrPort(installAttributes.getRpcPort())
                .webPort(installAttributes.getWebPort())
                .logDiskPath(installAttributes.getLocalStoragePath())
                .objectStoragePath(installAttributes.getObjectStoragePath())
                .build();
        // The inner cluster id comes from the named sequence, not from the saved row's id.
        // startLogServiceServer later passes it to each process as its cluster id.
        Long logServiceClusterId = sequenceService.nextVal(SEQ_LOG_SERVICE_CLUSTER_ID);
        LogServiceClusterEntity cluster = new LogServiceClusterEntity();
        cluster.setName(param.getName());
        cluster.setCredentialId(param.getCredentialId());
        cluster.setVersion(param.getVersion());
        // The cluster, each of its zones and each of its servers all begin in CREATING status.
        cluster.setStatus(LogServiceClusterStatus.CREATING);
        // When no startup parameters are given, an empty map is stored instead of null, so the
        // column holds a map in both cases.
        if (Objects.isNull(param.getStartupParameters())) {
            cluster.setStartupParameters(new HashMap<>());
        } else {
            cluster.setStartupParameters(param.getStartupParameters().toMap());
        }
        cluster.setAttributes(attributes);
        cluster.setInnerClusterId(logServiceClusterId);
        // The cluster is saved before its zones because each zone needs the generated cluster id.
        // The returned entity is used from here on because it carries that id.
        cluster = logServiceClusterRepository.save(cluster);

        List<LogServiceZoneEntity> zones = new ArrayList<>();
        for (CreateLogServiceClusterParam.ZoneSpec zoneSpec : param.getZones()) {
            // An unknown region name throws, and the rollback removes the cluster and any zones
            // and servers already saved in this call.
            RegionEntity region = regionRepository.findByName(zoneSpec.getRegionName()).orElseThrow(() ->
                    ExceptionUtils.newException(ErrorCodes.COMMON_NOT_FOUND, "Region", zoneSpec.getRegionName()));
            LogServiceZoneEntity zone = new LogServiceZoneEntity();
            zone.setName(zoneSpec.getName());
            zone.setCluster(cluster);
            zone.setClusterId(cluster.getId());
            zone.setRegionId(region.getId());
            zone.setArchitecture(zoneSpec.getArchitecture());
            zone.setPackageOperatingSystem(zoneSpec.getPackageOperatingSystem());
            zone.setStatus(LogServiceZoneStatus.CREATING);
            // Each zone is saved right away so that its servers can refer to the stored zone.
            zone = logServiceZoneRepository.save(zone);

            List<LogServiceServerEntity> servers = new ArrayList<>();
            for (Long hostId : zoneSpec.getServers()) {
                HostEntity host = hostDaoManager.findHostEntity(hostId);
                LogServiceServerEntity server = new LogServiceServerEntity();
                server.setHostId(hostId);
                server.setZone(zone);
                server.setStatus(LogServiceServerStatus.CREATING);
                server.setInstallPath(installAttributes.getInstallPath());
                server.setRunPath(installAttributes.getInstallPath());
                server.setRunUser(installAttributes.getRunUser());
                // The server's ip is the host's inner ip address, taken from the host record
                // looked up for this host id.
                server.setIp(host.getInnerIpAddress());
                server.setSvrPort(installAttributes.getRpcPort());
                server.setWebPort(installAttributes.getWebPort());
                server = logServiceServerRepository.save(server);
                servers.add(server);
            }
            // Attaching the saved servers to the zone, and later the zones to the cluster, lets
            // the caller walk the whole tree from the returned cluster without loading it again.
            zone.setServers(servers);
            zones.add(zone);
        }
        cluster.setZones(zones);
        log.info("Saved log service cluster meta, clusterId={}, clusterName={}, zoneCount={}",
                cluster.getId(), cluster.getName(), zones.size());
        return cluster;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<LogServiceZoneEntity> saveAddZoneMeta(Long clusterId, List<AddLogServiceZoneParam> paramList) {
        // Throws not-found before anything is written if the cluster id has no row. The new
        // servers take their paths, run user and ports from the stored cluster attributes, not
        // from the request.
        LogServiceClusterEntity cluster = nullSafeGet(clusterId);
        LogServiceClusterAttributes attributes = cluster.getAttributes();

        log.info("Begin to save add zone meta, clusterId={}, clusterName={}, zoneCount={}",
                clusterId, cluster.getName(), paramList.size());

        List<LogServiceZoneEntity> zones = new ArrayList<>();
        List<LogServiceServerEntity> allServers = new ArrayList<>();

        // This first pass only builds the zone objects. All of them are saved together in one call
        // afterwards.
        for (AddLogServiceZoneParam param : paramList) {
            RegionEntity region = regionRepository.findByName(param.getRegionName()).orElseThrow(() ->
                    ExceptionUtils.newException(ErrorCodes.COMMON_NOT_FOUND, "Region", param.getRegionName()));
            LogServiceZoneEntity zone = new LogServiceZoneEntity();
            zone.setName(param.getName());
            zone.setCluster(cluster);
            zone.setClusterId(cluster.getId());
            zone.setRegionId(region.getId());
            zone.setArchitecture(param.getArchitecture());
            zone.setPackageOperatingSystem(param.getPackageOperatingSystem());
            zone.setStatus(LogServiceZoneStatus.CREATING);
            zones.add(zone);
        }

        // The result is copied into an ArrayList so the loop below can read it by index, pairing
        // zone i with paramList entry i.
        zones = new ArrayList<>(logServiceZoneRepository.saveAll(zones));

        // saved zones keep the order of paramList
        for (int i = 0; i < paramList.size(); i++) {
            AddLogServiceZoneParam param = paramList.get(i);
            // For example, with params [z1, z2], zones.get(1) is the saved z2, so the host ids
            // listed under z2 become z2's servers.
            LogServiceZoneEntity zone = zones.get(i);

            List<LogServiceServerEntity> servers = new ArrayList<>();
            for (Long hostId : param.getServers()) {
                HostEntity host = hostDaoManager.findHostEntity(hostId);
                LogServiceServerEntity server = new LogServiceServerEntity();
                server.setHostId(hostId);
                server.setZone(zone);
                server.setStatus(LogServiceServerStatus.CREATING);
                server.setInstallPath(attributes.getInstallPath());
                server.setRunPath(attributes.getInstallPath());
                server.setRunUser(attributes.getRunUser());
                server.setIp(host.getInnerIpAddress());
                server.setSvrPort(attributes.getSvrPort());
                server.setWebPort(attributes.getWebPort());
                servers.add(server);
            }
            // Servers from every zone are gathered so that one saveAll can write them all at the
            // end.
            allServers.addAll(servers);
            zone.setServers(servers);
        }

        // Server rows are written only after every zone has been saved, so each server refers to a
        // zone that already has an id.
        logServiceServerRepository.saveAll(allServers);

        log.info("Saved add zone meta, clusterId={}, zoneCount={}, serverCount={}",
                clusterId, zones.size(), allServers.size());
        return zones;
    }

    @Override
    public LogServiceZoneEntity nullSafeGetZone(Long clusterId, String zoneName) {
        // The zone name is matched only within the given cluster, so a zone with the same name in
        // another cluster is not found.
        return logServiceZoneRepository.findByClusterIdAndName(clusterId, zoneName)
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.COMMON_NOT_FOUND,
                        "LogServiceZone", zoneName));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteZoneMeta(Long clusterId, String zoneName) {
        // Resolving the zone first throws not-found for an unknown name before any delete runs,
        // and it supplies the zone id needed to delete the servers.
        LogServiceZoneEntity zone = nullSafeGetZone(clusterId, zoneName);
        log.info("Begin to delete log service zone meta, clusterId={}, zoneName={}, zoneId={}",
                clusterId, zoneName, zone.getId());

        // Servers are deleted before their zone so that no server row is left pointing at a
        // removed zone. Both counts are only logged.
        int serverCount = logServiceServerRepository.deleteByZoneId(zone.getId());
        int zoneCount = logServiceZoneRepository.deleteByClusterIdAndName(clusterId, zoneName);

        log.info("Deleted log service zone meta, clusterId={}, zoneName={}, zoneCount={}, serverCount={}",
                clusterId, zoneName, zoneCount, serverCount);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateLogServiceClusterStatus(Long clusterId, LogServiceClusterStatus status) {
        // The status is changed through the repository by id, without first reading the cluster
        // through nullSafeGet as the save methods do.
        logServiceClusterRepository.updateStatus(clusterId, status);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateLogServiceClusterCredentialId(Long clusterId, Long credentialId) {
        logServiceClusterRepository.updateCredentialId(clusterId, credentialId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateLogServiceZoneStatus(Long zoneId, LogServiceZoneStatus status) {
        logServiceZoneRepository.updateStatus(zoneId, status);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchUpdateLogServiceZoneStatus(List<Long> zoneIds, LogServiceZoneStatus status) {
        // Sets one status on all the given zone ids in a single repository call.
        logServiceZoneRepository.batchUpdateStatus(zoneIds, status);
    }

    @Transactional(rollbackFor = Exception.class)
    public void updateLogServiceServerStatus(Long serverId, LogServiceServerStatus status) {
        logServiceServerRepository.updateStatus(serverId, status);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchUpdateLogServiceServerStatus(List<Long> serverIds, LogServiceServerStatus status) {
        logServiceServerRepository.batchUpdateStatus(serverIds, status);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<LogServiceServerEntity> saveAddServerMeta(Long clusterId, AddLogServiceServerParam param) {
        // As with adding zones, the new servers copy install path, run user and ports from the
        // stored cluster attributes.
        LogServiceClusterEntity cluster = nullSafeGet(clusterId);
        LogServiceClusterAttributes attributes = cluster.getAttributes();

        log.info("Begin to save add server meta, clusterId={}, zoneSpecCount={}",
                clusterId, param.getZones().size());

        List<LogServiceServerEntity> allServers = new ArrayList<>();

        for (AddLogServiceServerParam.ZoneServerSpec zoneSpec : param.getZones()) {
            // The zone is found by name within this cluster. An unknown name throws before any
            // server from this call is written, because all of them are saved together after the
            // loop.
            LogServiceZoneEntity zone = logServiceZoneRepository.findByClusterIdAndName(clusterId, zoneSpec.getZoneName())
                    .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.COMMON_NOT_FOUND,
                            "LogServiceZone", zoneSpec.getZoneName()));

            for (Long hostId : zoneSpec.getServers()) {
                HostEntity host = hostDaoManager.findHostEntity(hostId);
                LogServiceServerEntity server = new LogServiceServerEntity();
                server.setHostId(hostId);
                server.setZone(zone);
                server.setStatus(LogServiceServerStatus.CREATING);
                server.setInstallPath(attributes.getInstallPath());
                server.setRunPath(attributes.getInstallPath());
                server.setRunUser(attributes.getRunUser());
                server.setIp(host.getInnerIpAddress());
                server.setSvrPort(attributes.getSvrPort());
                server.setWebPort(attributes.getWebPort());
                allServers.add(server);
            }
        }

        logServiceServerRepository.saveAll(allServers);

        log.info("Saved add server meta, clusterId={}, serverCount={}",
                clusterId, allServers.size());
        return allServers;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteServerMeta(List<Long> serverIds) {
        // Deletes only the server rows with these ids. Their zones and cluster are left in place.
        logServiceServerRepository.deleteAllById(serverIds);
        log.info("Deleted server meta, serverIds={}", serverIds);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteClusterMeta(Long clusterId) {
        log.info("Begin to delete log service cluster meta, clusterId={}", clusterId);
        // Rows are deleted servers first, then zones, then the cluster, the reverse of creation,
        // so no child row refers to a removed parent. The three counts are only logged.
        int serverCount = logServiceServerRepository.deleteByClusterId(clusterId);
        int zoneCount = logServiceZoneRepository.deleteByClusterId(clusterId);
        int clusterCount = logServiceClusterRepository.deleteByClusterId(clusterId);

        log.info("Deleted log service cluster meta, clusterId={}, clusterCount={}, zoneCount={}, serverCount={}",
                clusterId, clusterCount, zoneCount, serverCount);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateLogServiceLmLeader(Long clusterId, String lmLeader) {
        log.info("Begin to update log service lmLeader, clusterId={}, lmLeader={}", clusterId, lmLeader);
        // A blank leader address is logged and ignored, and the current leader flags stay as they
        // are.
        if (StringUtils.isBlank(lmLeader)) {
            log.warn("lm leader is blank, clusterId={}, lmLeader={}", clusterId, lmLeader);
            return;
        }
        String[] address = IPUtils.splitAddress(lmLeader);
        // Only a two-part result with a non-blank first part and an all-digit second part is
        // accepted. Anything else is logged and ignored, and no flag changes.
        if (address.length != 2 || StringUtils.isBlank(address[0]) || !NumberUtils.isDigits(address[1])) {
            log.warn("lm leader is invalid, clusterId={}, lmLeader={}", clusterId, lmLeader);
            return;
        }
        String ip = address[0];
        // isDigits allows only the characters 0 to 9, so parseInt never sees a sign or a space. A
        // digit string beyond the int range makes parseInt throw NumberFormatException.
        int svrPort = Integer.parseInt(address[1]);
        // The cluster's servers are loaded once, and this one list is used both to find the
        // current leaders and to pick the new one.
        List<LogServiceServerEntity> allServers = logServiceServerRepository.findAllByClusterId(clusterId);
        List<LogServiceServerEntity> lmLeaderList = allServers.stream()
                .filter(LogServiceServerEntity::getIsLm)
                .toList();
        // nothing to do when the only recorded leader is already the given one
        if (lmLeaderList.size() == 1) {
            LogServiceServerEntity serverEntity = lmLeaderList.get(0);
            String leaderIp = serverEntity.getIp();
            int leaderSvrPort = serverEntity.getSvrPort();
            // This early return applies only when exactly one server is flagged. With zero or
            // several flagged, the flags are rewritten even if one of them already matches.
            if (ip != null && ip.equals(leaderIp) && svrPort == leaderSvrPort) {
                return;
            }
        }
        // All current leader flags are cleared and flushed before the new leader is set. This puts
        // the cleared state in the database before the new flags are written, so at most the
        // matched rows end up flagged.
        if (CollectionUtils.isNotEmpty(lmLeaderList)) {
            // The flags are set to false on the loaded entities themselves, so the same objects in
            // allServers already read false when the matching step below runs.
            Set<LogServiceServerEntity> clearLmServers = lmLeaderList.stream()
                    .peek(server -> server.setIsLm(false))
                    .collect(Collectors.toSet());
            logServiceServerRepository.saveAllAndFlush(clearLmServers);
        }

        // A count of 0 means no server of this cluster has this ip and port. The flags cleared
        // above stay cleared, so no server is marked as leader.
        List<LogServiceServerEntity> newLeaders = allServers.stream()
                .filter(server -> ip.equals(server.getIp()) && Objects.equals(server.getSvrPort(), svrPort))
                .toList();
        // Every server with this ip and port is flagged, so if several rows share the address, all
        // of them become leader.
        newLeaders.forEach(server -> server.setIsLm(true));
        logServiceServerRepository.saveAll(newLeaders);
        int updateCount = newLeaders.size();
        // updateCount is the number of matching servers found in memory, not a row count returned
        // by the database.
        if (updateCount > 0) {
            log.info("Updated log service lmLeader success, clusterId={}, lmLeader={}", clusterId, lmLeader);
        } else {
            log.warn("Updated log service lmLeader failed, clusterId={}, lmLeader={}, updateCount={}",
                    clusterId, lmLeader, updateCount);
        }
    }

    /**
     * Builds the filter used by both list methods. Each condition is added only when its parameter
     * is set; with neither set, criteriaBuilder.and over an empty array matches every cluster.
     */
    private Specification<LogServiceClusterEntity> buildSpecification(ListLogServiceClusterParam param) {
        return (root, query, criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (param != null && StringUtils.isNotBlank(param.getName())) {
                // The name filter matches any part of the name: "log" matches "prod-log-1".
                predicates.add(criteriaBuilder.like(root.get("name"), "%" + param.getName() + "%"));
            }
            if (param != null && CollectionUtils.isNotEmpty(param.getStatusList())) {
                // Each requested status is turned into a string and mapped back with
                // LogServiceClusterStatus.fromValue before it goes into the IN condition.
                List<LogServiceClusterStatus> statuses = param.getStatusList().stream()
                        .map(status -> LogServiceClusterStatus.fromValue(status.toString()))
                        .toList();
                predicates.add(root.get("status").in(statuses));
            }
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
