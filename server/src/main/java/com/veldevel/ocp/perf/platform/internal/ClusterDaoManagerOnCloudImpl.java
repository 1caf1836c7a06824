/*
 * Serves the cloud deployment's cluster data-access contract, where a few cluster reads go to
 * MetaInfoAccessService and a few derived reads are built in memory from them. nullSafeGetCluster
 * and allCluster fetch the service bean through BeanUtils on each call and hand the work to it.
 * allClusterOverviews, allClusterIds and getByNameAndObClusterId each call allCluster once and
 * filter or map that list. Every other method needs no backing store: it throws
 * NotImplementedException, returns a fixed value such as an empty Optional, an empty list, null or
 * 0, or does nothing. The class has no fields, so calls share no state and can run in any order.
 */
package com.veldevel.ocp.perf.platform.internal;

import com.veldevel.ocp.core.constant.OcpConstant;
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
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;
import com.veldevel.ocp.perf.platform.internal.access.meta.MetaInfoAccessService;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public class ClusterDaoManagerOnCloudImpl implements ClusterDaoManager {
    @Override
    public ObClusterEntity nullSafeGetCluster(Long clusterId) {
        // The service is looked up on every call instead of being kept in a field, which is why
        // the class holds no state and needs no constructor wiring.
        MetaInfoAccessService accessService = BeanUtils.getBean(MetaInfoAccessService.class);
        // Handling of an unknown or null id is left to the access service, so this method adds no
        // check of its own.
        return accessService.nullSafeGetCluster(clusterId);
    }

    /**
     * Always answers empty, even for an id that nullSafeGetCluster would resolve, so a caller
     * branching on presence takes its absent path for every id.
     */
    @Override
    public Optional<ObClusterEntity> tryGetObClusterById(Long clusterId) {
        return Optional.empty();
    }

    @Override
    public List<ObClusterEntity> allCluster() {
        MetaInfoAccessService accessService = BeanUtils.getBean(MetaInfoAccessService.class);
        return accessService.allCluster();
    }

    @Override
    public ObClusterOverview nullSafeGetClusterOverview(Long clusterId) {
        // Throws instead of returning, with the cluster id handed to ExceptionUtils along with the
        // exception type. Callers can build the same overview from the matching entry of
        // allClusterOverviews.
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    /**
     * Builds one overview per cluster entity, in the order allCluster returns them, reloading the
     * full list on each call.
     */
    @Override
    public List<ObClusterOverview> allClusterOverviews() {
        List<ObClusterEntity> clusterEntities = allCluster();
        // A cluster with no VPC gets OcpConstant.SYSTEM_VPC_ID, and a null tenant collection
        // counts as 0, otherwise the size is widened to long, e.g. three tenants give tenantCount
        // 3L. Overview fields not set on the builder keep the builder's defaults.
        return clusterEntities.stream().map(c -> ObClusterOverview.builder()
            .vpcId(c.getVpc() == null ? OcpConstant.SYSTEM_VPC_ID : c.getVpc().getId())
            .type(c.getType()).tenantCount(c.getTenants() == null ? 0L : (long) c.getTenants().size())
            .syncStatus(c.getSyncStatus()).status(c.getStatus()).rootserverJson(c.getRootserverJson())
            .obVersion(c.getObVersion()).creator(c.getCreator()).createTime(c.getCreateTime())
            .id(c.getId()).name(c.getName()).obClusterId(c.getObClusterId())
            .build()).collect(Collectors.toList());
    }

    /**
     * Throws rather than filtering on cluster type; allClusterOverviews exposes each cluster's
     * type for callers that must pick primaries themselves.
     */
    @Override
    public List<ObClusterOverview> allPrimaryClusterOverviews() {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    @Override
    public List<ObClusterOverview> listClusterOverviewsByIds(List<Long> clusterIds) {
        // Returns null rather than an empty list, so a caller that iterates the result must check
        // for null first.
        return null;
    }

    /**
     * Returns the ids in allCluster order, one per entity, with no dedup.
     */
    @Override
    public List<Long> allClusterIds() {
        List<ObClusterEntity> clusterEntities = allCluster();
        return clusterEntities.stream().map(ObClusterEntity::getId).collect(Collectors.toList());
    }

    /**
     * Scans the full cluster list on every call; there is no index or cache.
     */
    @Override
    public Optional<ObClusterEntity> getByNameAndObClusterId(String clusterName, Long obClusterId) {
        List<ObClusterEntity> clusterEntities = allCluster();
        // The name is matched case-insensitively and obClusterId exactly by equals, and the first
        // match in list order wins. For example, entries "Prod" and "PROD" that both carry
        // obClusterId 5 give whichever comes first. A null clusterName or obClusterId argument
        // matches nothing, while an entity whose own name or obClusterId is null makes the stream
        // throw NullPointerException.
        return clusterEntities.stream().filter(c -> c.getName().equalsIgnoreCase(clusterName)
            && c.getObClusterId().equals(obClusterId)).findFirst();
    }

    @Override
    public List<String> clusterNamesByIds(List<Long> ids) {
        // Like most throwing methods here, the leading argument is passed into the exception
        // alongside the NotImplementedException type.
        throw ExceptionUtils.newException(NotImplementedException.class, ids);
    }

    @Override
    public ObZoneEntity nullSafeGetZone(Long clusterId, String zoneName) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public List<ObClusterOverview> findAllClusterOverviews() {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    @Override
    public Optional<ObServerEntity> getObServer(Long serverId) {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    @Override
    public ObServerEntity nullSafeGetServer(Long serverId) {
        throw ExceptionUtils.newException(NotImplementedException.class, serverId);
    }

    @Override
    public ObServerEntity nullSafeGetServerByIpAndSqlPort(String ip, Integer sqlPort) {
        throw ExceptionUtils.newException(NotImplementedException.class, ip);
    }

    @Override
    public ObServerEntity nullSafeGetServer(String ip, Integer port) {
        throw ExceptionUtils.newException(NotImplementedException.class, ip);
    }

    @Override
    public ObServerEntity getServerByIp(String ip) {
        throw ExceptionUtils.newException(NotImplementedException.class, ip);
    }

    /**
     * Unlike getServerByIp above, which throws, this lookup returns an empty Optional for any ip,
     * so callers that choose the Optional variant keep running.
     */
    @Override
    public Optional<ObServerEntity> findServerByIp(String ip) {
        return Optional.empty();
    }

    @Override
    public List<ObServerEntity> getServersByIdIn(List<Long> serverIdList) {
        throw ExceptionUtils.newException(NotImplementedException.class, serverIdList);
    }

    @Override
    public List<ObServerEntity> getServerListByIpAndSqlPort(List<String> addresses) {
        throw ExceptionUtils.newException(NotImplementedException.class, addresses);
    }

    @Override
    public List<ObServerEntity> getServerListByAddress(List<String> addresses) {
        throw ExceptionUtils.newException(NotImplementedException.class, addresses);
    }

    @Override
    public ObServerEntity findObServerEntity(Long clusterId, Long serverId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public ObServerEntity nullSafeGetObServerByHostId(Long hostId) {
        throw ExceptionUtils.newException(NotImplementedException.class, hostId);
    }

    @Override
    public ObClusterEntity getClusterByHostId(Long hostId) {
        throw ExceptionUtils.newException(NotImplementedException.class, hostId);
    }

    @Override
    public List<ObClusterEntity> listClusters(String clusterName) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterName);
    }

    /**
     * Returns null rather than an empty list for any arbitration id list, so the result needs a
     * null check before use.
     */
    @Override
    public List<ObClusterEntity> listClusterByArbIdIn(List<Long> arbIdList) {
        return null;
    }

    @Override
    public List<ObClusterEntity> listClusters(String clusterName, ObClusterType type) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterName);
    }

    @Override
    public ObClusterEntity nullSafeGetByNameAndObClusterId(String clusterName, Long obClusterId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterName);
    }

    @Override
    public Page<ObClusterEntity> queryCluster(ObClusterType type, Pageable pageable) {
        throw ExceptionUtils.newException(NotImplementedException.class, type);
    }

    @Override
    public ObClusterEntity getPrimaryCluster(Long clusterId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public ObClusterEntity getPrimaryCluster(String clusterName) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterName);
    }

    @Override
    public List<ObClusterEntity> getStandbyClusters(String clusterName) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterName);
    }

    @Override
    public ObServerEntity getRootServer(Long clusterId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public List<ObServerEntity> getRootServers(Long clusterId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public List<ObServerEntity> getServers(Long clusterId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public Map<Long, String> getClusterFullVersion() {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    /**
     * The existence checks in both forms, exists and not exists, throw instead of returning a
     * boolean, so neither can serve as a guard before create or rename paths.
     */
    @Override
    public boolean isClusterNotExist(String clusterName) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterName);
    }

    @Override
    public boolean isClusterExist(String clusterName) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterName);
    }

    @Override
    public boolean isClusterExist(Long clusterId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public boolean isClusterNotExist(String clusterName, ObClusterType type) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterName);
    }

    @Override
    public boolean isClusterExist(String clusterName, ObClusterType type) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterName);
    }

    @Override
    public boolean isClusterNotExist(String clusterName, Long obClusterId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterName);
    }

    @Override
    public boolean isClusterExist(String clusterName, Long obClusterId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterName);
    }

    @Override
    public boolean isObClusterIdExist(Long obClusterId) {
        throw ExceptionUtils.newException(NotImplementedException.class, obClusterId);
    }

    @Override
    public boolean isZoneExist(Long clusterId, String zoneName) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public boolean isZoneNotExist(Long clusterId, String zoneName) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    /**
     * The save, update and delete methods below mostly throw, so writes to clusters, zones and
     * servers fail here. The exceptions are the no-op and zero-returning methods, which report
     * nothing.
     */
    @Override
    public ObClusterEntity save(ObClusterEntity entity) {
        throw ExceptionUtils.newException(NotImplementedException.class, entity);
    }

    @Override
    public void updateCluster(Long clusterId, ObClusterStatus status) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    /**
     * Returns 0 without reading or writing anything, so a caller that treats the result as a count
     * of rows changed sees that no row moved from oldStatus to newStatus.
     */
    @Override
    public int compareAndUpdateStatus(Long clusterId, ObClusterStatus newStatus, ObClusterStatus oldStatus) {
        return 0;
    }

    @Override
    public void updateClusterArbitration(Long clusterId, Long arbitrationServiceId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    /**
     * Does nothing and reports nothing, so a caller cannot tell that no certificate group was
     * recorded.
     */
    @Override
    public void updateClusterCertificateGroup(Long clusterId, Long certificateGroupId) {

    }

    /**
     * Does nothing for any id list, including an empty or null one.
     */
    @Override
    public void updateAllClusterArbitration(List<Long> clusterIdList, Long arbitrationServiceId) {

    }

    @Override
    public void updateCluster(Long clusterId, ObCompactionStatus compactionStatus) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public void updateClusterVersion(Long clusterId, String obVersion) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public void updateClusterType(Long clusterId, ObClusterType clusterType) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public void updateClusterName(String clusterName, Long obClusterId, String newClusterName) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterName);
    }

    @Override
    public void updateRootServerJson(Long clusterId, String rootServerJson) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    /**
     * Declared to return a long, but the body throws, so no count ever reaches the caller.
     */
    @Override
    public long updateClusterSnapshotId(Long clusterId, Long snapshotId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public void updateClusterSyncStatus(Long clusterId, ObSyncStatus syncStatus) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public void updateClusterAttributes(Long clusterId, ClusterAttributes clusterAttributes) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public void updateServer(String ip, Integer port, ObServerStatus status) {
        throw ExceptionUtils.newException(NotImplementedException.class, ip);
    }

    @Override
    public void updateServer(Long id, ObServerStatus status) {
        throw ExceptionUtils.newException(NotImplementedException.class, id);
    }

    /**
     * Unlike the cluster compare-and-update above, which returns 0, this server variant throws.
     */
    @Override
    public int compareAndUpdateServerStatus(Long observerId, ObServerStatus newStatus, ObServerStatus oldStatus) {
        throw ExceptionUtils.newException(NotImplementedException.class, observerId);
    }

    /**
     * Does nothing with the run path; there is no write and no exception.
     */
    @Override
    public void updateServerRunPath(Long clusterId, String runPath) {

    }

    /**
     * Does nothing with the install path, in the same way as updateServerRunPath.
     */
    @Override
    public void updateServerInstallPath(Long clusterId, String installPath) {

    }

    @Override
    public void updateZone(Long clusterId, String zoneName, ObZoneStatus status) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public void updateZoneArch(Long clusterId, String zoneName, String arch) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public void updateZonePackageOs(Long clusterId, String zoneName, String packageOperatingSystem) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public void deleteCluster(Long clusterId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public ObZoneEntity save(ObZoneEntity entity) {
        throw ExceptionUtils.newException(NotImplementedException.class, entity);
    }

    @Override
    public void deleteZone(Long zoneId) {
        throw ExceptionUtils.newException(NotImplementedException.class, zoneId);
    }

    @Override
    public void deleteZoneAndServer(Long clusterId, String zoneName) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public ObServerEntity save(ObServerEntity entity) {
        throw ExceptionUtils.newException(NotImplementedException.class, entity);
    }

    @Override
    public void saveAll(List<ObServerEntity> serverEntityList) {
        throw ExceptionUtils.newException(NotImplementedException.class, serverEntityList);
    }

    @Override
    public List<ObZoneOverview> allZoneOverviews() {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    @Override
    public List<ObServerOverview> allServerOverviews() {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    @Override
    public void deleteServer(Long serverId) {
        throw ExceptionUtils.newException(NotImplementedException.class, serverId);
    }

    @Override
    public List<ObZoneOverview> zoneOverviewsByClusterId(Long clusterId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public List<ObServerOverview> serverOverviewsByClusterId(Long clusterId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public List<ObZoneEntity> findAllByClusterId(Long clusterId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public ObServerEntity nullSafeGetServerByHostId(Long hostId) {
        throw ExceptionUtils.newException(NotImplementedException.class, hostId);
    }

    /**
     * The three obClusterId sequence methods throw, so no new obClusterId can be produced through
     * this class.
     */
    @Override
    public Long getNextObClusterIdFromLocalSequence() {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    @Override
    public void setObClusterIdFromLocalSequence(Long oldNextId, Long newNextId) {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    @Override
    public Long generateObClusterId() {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    @Override
    public void updateLoadType(Long clusterId, LoadType loadType) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    /**
     * Takes a primitive long id, so a null cluster id fails during unboxing at the call site
     * before this method runs.
     */
    @Override
    public void updateClusterObStartTime(long clusterId, OffsetDateTime now) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    /**
     * Returns null for any certificate group id, not an empty list.
     */
    @Override
    public List<ObClusterEntity> listByCertificateGroupId(Long certificateGroupId) {
        return null;
    }

    /**
     * Returns null for any collection of group ids, including an empty one.
     */
    @Override
    public List<ObClusterEntity> listByCertificateGroupIdIn(Collection<Long> certificateGroupIds) {
        return null;
    }

    @Override
    public List<ObClusterEntity> findByNameAndTypeAndSyncStatus(String clusterName, ObClusterType obClusterType,
        ObSyncStatus obSyncStatus) {
        // Returns an empty list rather than null, so callers can iterate it directly whatever the
        // name, type and sync status.
        return Collections.emptyList();
    }

    /**
     * Does nothing with the requested mode; there is no write and no exception.
     */
    @Override
    public void updateClusterMode(Long clusterId, ClusterMode clusterMode) {

    }

    /**
     * Does nothing for any id list or status.
     */
    @Override
    public void batchUpdateClusterStatus(List<Long> clusterIdList, ObClusterStatus status) {

    }

    @Override
    public List<ObClusterEntity> listObClusterByIdIn(Collection<Long> clusterIdList) {
        // Returns null for any id collection, so callers must check for null before streaming it.
        return null;
    }

    @Override
    public ObLicenseInfoEntity getLatestLicense(Long clusterId) {
        // Returns null, so callers reading license fields must handle a missing license for every
        // cluster.
        return null;
    }

}
