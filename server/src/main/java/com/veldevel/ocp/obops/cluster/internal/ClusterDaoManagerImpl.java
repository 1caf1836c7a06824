/*
 * Reads and updates cluster rows in the metadb through a JPA EntityManager, active when the
 * "ocp.env" property is "private" or unset. The implemented paths are lookup by id (throwing or
 * Optional), listing all clusters and their overviews in id order, lookup by name plus OB cluster
 * id, lookup by log service cluster id, and a bulk status update. All reads go through JPQL or
 * EntityManager.find, with no cache of their own. The bulk update is the only method here that
 * declares a transaction.
 */
package com.veldevel.ocp.obops.cluster.internal;

import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.constant.ob.LoadType;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObLicenseInfoEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneOverview;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Clusters, zones and servers in the metadb, for the platform's own (private) deployment. Methods that no job
 * calls follow the cloud implementation's convention and throw NotImplementedException.
 */
@Component
@ConditionalOnProperty(name = "ocp.env", havingValue = "private", matchIfMissing = true)
public class ClusterDaoManagerImpl implements ClusterDaoManager {

    /**
     * Container-injected, transaction-scoped EntityManager shared by every query in this class.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public ObClusterEntity nullSafeGetCluster(Long clusterId) {
        // A null id short-circuits to null, so it gets the same not-found error as an unknown id
        // instead of reaching EntityManager.find, which rejects a null key.
        ObClusterEntity entity = clusterId == null ? null : entityManager.find(ObClusterEntity.class, clusterId);
        if (entity == null) {
            // The error carries the requested id, which may be null.
            throw ExceptionUtils.newException(ErrorCodes.OB_CLUSTER_ID_NOT_FOUND, clusterId);
        }
        return entity;
    }

    @Override
    public Optional<ObClusterEntity> tryGetObClusterById(Long clusterId) {
        // Same lookup as nullSafeGetCluster, but a null or unknown id yields an empty Optional
        // instead of an exception.
        return clusterId == null ? Optional.empty()
                : Optional.ofNullable(entityManager.find(ObClusterEntity.class, clusterId));
    }

    @Override
    public List<ObClusterEntity> allCluster() {
        // Returns every cluster in ascending id order, with DISTINCT keeping each entity once; an
        // empty table gives an empty list.
        return entityManager.createQuery("SELECT DISTINCT c FROM ObClusterEntity c ORDER BY c.id", ObClusterEntity.class)
                .getResultList();
    }

    @Override
    public ObClusterOverview nullSafeGetClusterOverview(Long clusterId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public List<ObClusterOverview> allClusterOverviews() {
        // Builds one overview per cluster from allCluster, so the order is ascending id. A cluster
        // with no VPC gets SYSTEM_VPC_ID, and a null tenant collection counts as 0, so a cluster
        // holding 3 tenants reports tenantCount 3 and one with none reports 0.
        return allCluster().stream().map(c -> ObClusterOverview.builder()
                .id(c.getId()).name(c.getName()).obClusterId(c.getObClusterId())
                .type(c.getType()).status(c.getStatus()).obVersion(c.getObVersion())
                .rootserverJson(c.getRootserverJson())
                .vpcId(c.getVpc() == null ? OcpConstant.SYSTEM_VPC_ID : c.getVpc().getId())
                .tenantCount(c.getTenants() == null ? 0L : c.getTenants().size())
                .logServiceClusterId(c.getLogServiceClusterId())
                .creator(c.getCreator()).createTime(c.getCreateTime())
                .build()).collect(Collectors.toList());
    }

    @Override
    public List<ObClusterOverview> allPrimaryClusterOverviews() {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    @Override
    public List<ObClusterOverview> listClusterOverviewsByIds(List<Long> clusterIds) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterIds);
    }

    @Override
    public List<Long> allClusterIds() {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    @Override
    public Optional<ObClusterEntity> getByNameAndObClusterId(String clusterName, Long obClusterId) {
        // Takes the lowest-id cluster matching both the name and the OB cluster id, or empty when
        // none match. A null obClusterId matches no row, because an equality test against NULL is
        // never true in JPQL.
        return entityManager.createQuery("SELECT c FROM ObClusterEntity c WHERE c.name = :name "
                + "AND c.obClusterId = :obClusterId ORDER BY c.id", ObClusterEntity.class)
                .setParameter("name", clusterName).setParameter("obClusterId", obClusterId)
                .getResultList().stream().findFirst();
    }

    @Override
    public List<String> clusterNamesByIds(List<Long> ids) {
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
        throw ExceptionUtils.newException(NotImplementedException.class, serverId);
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

    @Override
    public Optional<ObServerEntity> findServerByIp(String ip) {
        throw ExceptionUtils.newException(NotImplementedException.class, ip);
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

    @Override
    public List<ObClusterEntity> listClusterByArbIdIn(List<Long> arbIdList) {
        throw ExceptionUtils.newException(NotImplementedException.class, arbIdList);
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

    @Override
    public ObClusterEntity save(ObClusterEntity entity) {
        throw ExceptionUtils.newException(NotImplementedException.class, entity);
    }

    @Override
    public void updateCluster(Long clusterId, ObClusterStatus status) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public int compareAndUpdateStatus(Long clusterId, ObClusterStatus newStatus, ObClusterStatus oldStatus) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public void updateClusterArbitration(Long clusterId, Long arbitrationServiceId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public void updateClusterCertificateGroup(Long clusterId, Long certificateGroupId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public void updateAllClusterArbitration(List<Long> clusterIdList, Long arbitrationServiceId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterIdList);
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

    @Override
    public int compareAndUpdateServerStatus(Long observerId, ObServerStatus newStatus, ObServerStatus oldStatus) {
        throw ExceptionUtils.newException(NotImplementedException.class, observerId);
    }

    @Override
    public void updateServerRunPath(Long clusterId, String runPath) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public void updateServerInstallPath(Long clusterId, String installPath) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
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

    @Override
    public Long getNextObClusterIdFromLocalSequence() {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    @Override
    public void setObClusterIdFromLocalSequence(Long oldNextId, Long newNextId) {
        throw ExceptionUtils.newException(NotImplementedException.class, oldNextId);
    }

    @Override
    public Long generateObClusterId() {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    @Override
    public void updateLoadType(Long clusterId, LoadType loadType) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public void updateClusterObStartTime(long clusterId, OffsetDateTime now) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public List<ObClusterEntity> listByCertificateGroupId(Long certificateGroupId) {
        throw ExceptionUtils.newException(NotImplementedException.class, certificateGroupId);
    }

    @Override
    public List<ObClusterEntity> listByCertificateGroupIdIn(Collection<Long> certificateGroupIds) {
        throw ExceptionUtils.newException(NotImplementedException.class, certificateGroupIds);
    }

    @Override
    public List<ObClusterEntity> findByNameAndTypeAndSyncStatus(String clusterName, ObClusterType obClusterType, ObSyncStatus obSyncStatus) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterName);
    }

    @Override
    public void updateClusterMode(Long clusterId, ClusterMode clusterMode) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    /**
     * executeUpdate needs an active transaction, which this annotation supplies when the caller
     * has none.
     */
    @Override
    @Transactional
    public void batchUpdateClusterStatus(List<Long> clusterIdList, ObClusterStatus status) {
        // A null or empty id list is a no-op, so no UPDATE with an empty IN list is ever issued.
        if (clusterIdList == null || clusterIdList.isEmpty()) {
            return;
        }
        // Bulk JPQL update that sets the status on all listed ids in one statement. Unknown ids
        // match nothing, and the affected-row count is discarded. The statement bypasses the
        // persistence context, so cluster entities already loaded in the same context keep their
        // old status.
        entityManager.createQuery("UPDATE ObClusterEntity c SET c.status = :status WHERE c.id IN :ids")
                .setParameter("status", status).setParameter("ids", clusterIdList).executeUpdate();
    }

    @Override
    public List<ObClusterEntity> listObClusterByIdIn(Collection<Long> clusterIdList) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterIdList);
    }

    @Override
    public ObLicenseInfoEntity getLatestLicense(Long clusterId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public List<ObClusterEntity> listClusterByLogServiceClusterId(Long logServiceClusterId) {
        // Lists the clusters attached to one log service cluster, in ascending id order. A null id
        // matches nothing and gives an empty list.
        return entityManager.createQuery("SELECT DISTINCT c FROM ObClusterEntity c "
                + "WHERE c.logServiceClusterId = :id ORDER BY c.id", ObClusterEntity.class)
                .setParameter("id", logServiceClusterId).getResultList();
    }
}
