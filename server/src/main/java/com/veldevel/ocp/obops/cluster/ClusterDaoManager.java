/*
 * Data-access contract for OB clusters and their zones and servers. It covers lookups by id, name,
 * address or host, existence checks, status and attribute updates, saves and deletes, and cluster
 * id sequencing. Methods return either full entities or overview projections. Only
 * listClusterByLogServiceClusterId has a body here; every other member is abstract and is left to
 * the implementation.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.constant.ob.LoadType;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObLicenseInfoEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneOverview;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ClusterDaoManager {

    /**
     * The cluster can be fetched by id in two forms: this one returns the entity directly, and
     * tryGetObClusterById wraps it in an Optional.
     */
    ObClusterEntity nullSafeGetCluster(Long clusterId);

    Optional<ObClusterEntity> tryGetObClusterById(Long clusterId);

    List<ObClusterEntity> allCluster();

    ObClusterOverview nullSafeGetClusterOverview(Long clusterId);

    List<ObClusterOverview> allClusterOverviews();

    List<ObClusterOverview> allPrimaryClusterOverviews();

    List<ObClusterOverview> listClusterOverviewsByIds(List<Long> clusterIds);

    List<Long> allClusterIds();

    /**
     * Same lookup as nullSafeGetByNameAndObClusterId, but the result is an Optional.
     */
    Optional<ObClusterEntity> getByNameAndObClusterId(String clusterName, Long obClusterId);

    List<String> clusterNamesByIds(List<Long> ids);

    /**
     * A zone is identified by its cluster id plus its zone name, not by its own id.
     */
    ObZoneEntity nullSafeGetZone(Long clusterId, String zoneName);

    List<ObClusterOverview> findAllClusterOverviews();

    /**
     * Returns an Optional, unlike nullSafeGetServer with the same argument, which returns the
     * entity directly.
     */
    Optional<ObServerEntity> getObServer(Long serverId);

    ObServerEntity nullSafeGetServer(Long serverId);

    /**
     * This overload names its port as the SQL port, while the overload below leaves the kind of
     * port unnamed.
     */
    ObServerEntity nullSafeGetServerByIpAndSqlPort(String ip, Integer sqlPort);

    ObServerEntity nullSafeGetServer(String ip, Integer port);

    /**
     * Returns the entity, whereas findServerByIp wraps the same lookup by IP in an Optional.
     */
    ObServerEntity getServerByIp(String ip);

    Optional<ObServerEntity> findServerByIp(String ip);

    List<ObServerEntity> getServersByIdIn(List<Long> serverIdList);

    /**
     * Both list lookups take address strings, one treating them as IP and SQL port, the other as
     * plain addresses.
     */
    List<ObServerEntity> getServerListByIpAndSqlPort(List<String> addresses);

    List<ObServerEntity> getServerListByAddress(List<String> addresses);

    ObServerEntity findObServerEntity(Long clusterId, Long serverId);

    ObServerEntity nullSafeGetObServerByHostId(Long hostId);

    ObClusterEntity getClusterByHostId(Long hostId);

    List<ObClusterEntity> listClusters(String clusterName);

    List<ObClusterEntity> listClusterByArbIdIn(List<Long> arbIdList);

    List<ObClusterEntity> listClusters(String clusterName, ObClusterType type);

    ObClusterEntity nullSafeGetByNameAndObClusterId(String clusterName, Long obClusterId);

    /**
     * Paged query over clusters of one type, returned as a Spring Data Page.
     */
    Page<ObClusterEntity> queryCluster(ObClusterType type, Pageable pageable);

    /**
     * Overloads that resolve the primary cluster from a cluster id or from a cluster name.
     */
    ObClusterEntity getPrimaryCluster(Long clusterId);

    ObClusterEntity getPrimaryCluster(String clusterName);

    List<ObClusterEntity> getStandbyClusters(String clusterName);

    ObServerEntity getRootServer(Long clusterId);

    List<ObServerEntity> getRootServers(Long clusterId);

    List<ObServerEntity> getServers(Long clusterId);

    Map<Long, String> getClusterFullVersion();

    /**
     * Existence checks come in Exist/NotExist pairs for name, name plus type, and name plus
     * obClusterId. Lookups by cluster id and by obClusterId have only the positive form.
     */
    boolean isClusterNotExist(String clusterName);

    boolean isClusterExist(String clusterName);

    boolean isClusterExist(Long clusterId);

    boolean isClusterNotExist(String clusterName, ObClusterType type);

    boolean isClusterExist(String clusterName, ObClusterType type);

    boolean isClusterNotExist(String clusterName, Long obClusterId);

    boolean isClusterExist(String clusterName, Long obClusterId);

    boolean isObClusterIdExist(Long obClusterId);

    boolean isZoneExist(Long clusterId, String zoneName);

    boolean isZoneNotExist(Long clusterId, String zoneName);

    ObClusterEntity save(ObClusterEntity entity);

    /**
     * Overloaded with the ObCompactionStatus version further down; the argument type decides which
     * status is written.
     */
    void updateCluster(Long clusterId, ObClusterStatus status);

    /**
     * Takes the new status first and the expected old status second. Both have the same type, so
     * swapping them still compiles.
     */
    int compareAndUpdateStatus(Long clusterId, ObClusterStatus newStatus, ObClusterStatus oldStatus);

    void updateClusterArbitration(Long clusterId, Long arbitrationServiceId);

    void updateClusterCertificateGroup(Long clusterId, Long certificateGroupId);

    void updateAllClusterArbitration(List<Long> clusterIdList, Long arbitrationServiceId);

    void updateCluster(Long clusterId, ObCompactionStatus compactionStatus);

    void updateClusterVersion(Long clusterId, String obVersion);

    void updateClusterType(Long clusterId, ObClusterType clusterType);

    void updateClusterName(String clusterName, Long obClusterId, String newClusterName);

    void updateRootServerJson(Long clusterId, String rootServerJson);

    long updateClusterSnapshotId(Long clusterId, Long snapshotId);

    void updateClusterSyncStatus(Long clusterId, ObSyncStatus syncStatus);

    void updateClusterAttributes(Long clusterId, ClusterAttributes clusterAttributes);

    /**
     * Server status can be updated by IP and port or by server id.
     */
    void updateServer(String ip, Integer port, ObServerStatus status);

    void updateServer(Long id, ObServerStatus status);

    /**
     * Takes the new status before the expected old one, and both are ObServerStatus, so a swapped
     * order compiles silently.
     */
    int compareAndUpdateServerStatus(Long observerId, ObServerStatus newStatus, ObServerStatus oldStatus);

    /**
     * Run and install paths are set per cluster id rather than per server.
     */
    void updateServerRunPath(Long clusterId, String runPath);

    void updateServerInstallPath(Long clusterId, String installPath);

    void updateZone(Long clusterId, String zoneName, ObZoneStatus status);

    void updateZoneArch(Long clusterId, String zoneName, String arch);

    void updateZonePackageOs(Long clusterId, String zoneName, String packageOperatingSystem);

    void deleteCluster(Long clusterId);

    /**
     * save is overloaded for cluster, zone and server entities, and each returns the entity type
     * it was given.
     */
    ObZoneEntity save(ObZoneEntity entity);

    void deleteZone(Long zoneId);

    void deleteZoneAndServer(Long clusterId, String zoneName);

    ObServerEntity save(ObServerEntity entity);

    void saveAll(List<ObServerEntity> serverEntityList);

    List<ObZoneOverview> allZoneOverviews();

    List<ObServerOverview> allServerOverviews();

    void deleteServer(Long serverId);

    List<ObZoneOverview> zoneOverviewsByClusterId(Long clusterId);

    List<ObServerOverview> serverOverviewsByClusterId(Long clusterId);

    List<ObZoneEntity> findAllByClusterId(Long clusterId);

    /**
     * Same parameter and return type as nullSafeGetObServerByHostId.
     */
    ObServerEntity nullSafeGetServerByHostId(Long hostId);

    Long getNextObClusterIdFromLocalSequence();

    /**
     * Takes the expected old next id together with the new one, so the caller must first read the
     * old value with getNextObClusterIdFromLocalSequence.
     */
    void setObClusterIdFromLocalSequence(Long oldNextId, Long newNextId);

    Long generateObClusterId();

    void updateLoadType(Long clusterId, LoadType loadType);

    /**
     * The cluster id here is a primitive long, so unlike the other methods it cannot be passed as
     * null.
     */
    void updateClusterObStartTime(long clusterId, OffsetDateTime now);

    List<ObClusterEntity> listByCertificateGroupId(Long certificateGroupId);

    List<ObClusterEntity> listByCertificateGroupIdIn(Collection<Long> certificateGroupIds);

    List<ObClusterEntity> findByNameAndTypeAndSyncStatus(String clusterName, ObClusterType obClusterType, ObSyncStatus obSyncStatus);

    void updateClusterMode(Long clusterId, ClusterMode clusterMode);

    /**
     * Sets one status on every cluster in the list in a single call.
     */
    void batchUpdateClusterStatus(List<Long> clusterIdList, ObClusterStatus status);

    List<ObClusterEntity> listObClusterByIdIn(Collection<Long> clusterIdList);

    ObLicenseInfoEntity getLatestLicense(Long clusterId);

    /**
     * Clusters whose log service is the given log service cluster.
     */
    default List<ObClusterEntity> listClusterByLogServiceClusterId(Long logServiceClusterId) {
        // Throws the exception that ExceptionUtils builds for NotImplementedException with the
        // given id. An implementation that does not override this fails when called instead of
        // returning a list.
        throw ExceptionUtils.newException(NotImplementedException.class, logServiceClusterId);
    }

}
