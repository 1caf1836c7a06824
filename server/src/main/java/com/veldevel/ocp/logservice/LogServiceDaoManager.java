/*
 * Declares metadata storage for log service clusters, their zones and their servers. Reads come as
 * paged lists, full lists, Optional lookups or direct entity lookups. Writes save new cluster,
 * zone and server metadata, change statuses one at a time or in batches, and delete metadata.
 * Zones are found and deleted by cluster id plus zone name, but their status is updated by zone
 * id.
 */
package com.veldevel.ocp.logservice;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceZoneEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceServerStatus;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceZoneStatus;
import com.veldevel.ocp.logservice.param.AddLogServiceServerParam;
import com.veldevel.ocp.logservice.param.AddLogServiceZoneParam;
import com.veldevel.ocp.logservice.param.CreateLogServiceClusterParam;
import com.veldevel.ocp.logservice.param.ListLogServiceClusterParam;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface LogServiceDaoManager {
    /**
     * Takes the same filter as listAllClusters, but returns only the one page that the given
     * Pageable selects.
     */
    Page<LogServiceClusterEntity> listClusters(ListLogServiceClusterParam param, Pageable pageable);

    List<LogServiceClusterEntity> listAllClusters(ListLogServiceClusterParam param);

    Optional<LogServiceClusterEntity> findCluster(Long clusterId);

    /**
     * Unlike findCluster, returns the entity itself rather than an Optional.
     */
    LogServiceClusterEntity nullSafeGet(Long clusterId);

    boolean existsClusterByName(String name);

    LogServiceServerEntity nullSafeGetServerByHostId(Long hostId);

    LogServiceServerEntity nullSafeGetServerById(Long serverId);

    List<LogServiceServerEntity> nullSafeGetServers(List<Long> serverIds);

    LogServiceClusterEntity saveCreateClusterMeta(CreateLogServiceClusterParam param);

    /**
     * Takes one param per zone and returns the saved zone entities as a list.
     */
    List<LogServiceZoneEntity> saveAddZoneMeta(Long clusterId, List<AddLogServiceZoneParam> params);

    LogServiceZoneEntity nullSafeGetZone(Long clusterId, String zoneName);

    void deleteZoneMeta(Long clusterId, String zoneName);

    void updateLogServiceClusterStatus(Long clusterId, LogServiceClusterStatus status);

    void updateLogServiceClusterCredentialId(Long clusterId, Long credentialId);

    void updateLogServiceZoneStatus(Long zoneId, LogServiceZoneStatus status);

    /**
     * Applies one status to a whole list of zone ids in a single call.
     */
    void batchUpdateLogServiceZoneStatus(List<Long> zoneIds, LogServiceZoneStatus status);

    void updateLogServiceServerStatus(Long serverId, LogServiceServerStatus status);

    void batchUpdateLogServiceServerStatus(List<Long> serverIds, LogServiceServerStatus status);

    /**
     * A single param yields a list of saved server entities.
     */
    List<LogServiceServerEntity> saveAddServerMeta(Long clusterId, AddLogServiceServerParam param);

    void deleteServerMeta(List<Long> serverIds);

    void deleteClusterMeta(Long clusterId);

    void updateLogServiceLmLeader(Long clusterId, String lmLeader);
}
