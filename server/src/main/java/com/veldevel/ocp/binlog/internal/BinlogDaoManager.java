/*
 * Gives the binlog code one entry point to six Spring Data repositories. They hold binlog
 * clusters, their servers, per-tenant binlog services, the links from those services to obproxy
 * clusters, binlog instances and version compatibility records. Lookups return entities, ids or
 * Optionals, and the nullSafe variants throw an error-coded exception carrying the lookup key
 * instead. Deletes of a cluster or tenant service remove the rows keyed to it first and the parent
 * last. Instance info objects are serialized to JSON before they are stored. Saves use
 * saveAndFlush, so the SQL runs during the call and database errors surface there.
 */
package com.veldevel.ocp.binlog.internal;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.constant.binlog.BinlogInstanceRole;
import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceInfo;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogObCompatibilityInfoEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.repo.BinlogClusterRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repo.BinlogInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repo.BinlogObCompatibilityInfoRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repo.BinlogServerRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repo.ObTenantBinlogServiceObproxyClusterRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repo.ObTenantBinlogServiceRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BinlogDaoManager {

    /**
     * Set once by the constructor and never reassigned. Most methods delegate to a single
     * repository; only the delete cascades touch several.
     */
    private final BinlogClusterRepository binlogClusterRepository;
    private final BinlogServerRepository binlogServerRepository;
    private final ObTenantBinlogServiceRepository obTenantBinlogServiceRepository;
    private final ObTenantBinlogServiceObproxyClusterRepository obTenantBinlogServiceObproxyClusterRepository;
    private final BinlogInstanceRepository binlogInstanceRepository;
    private final BinlogObCompatibilityInfoRepository binlogObCompatibilityInfoRepository;

    @Autowired
    public BinlogDaoManager(
            BinlogClusterRepository binlogClusterRepository,
            BinlogServerRepository binlogServerRepository,
            ObTenantBinlogServiceRepository obTenantBinlogServiceRepository,
            BinlogInstanceRepository binlogInstanceRepository,
            ObTenantBinlogServiceObproxyClusterRepository obTenantBinlogServiceObproxyClusterRepository,
            BinlogObCompatibilityInfoRepository binlogObCompatibilityInfoRepository) {
        this.binlogClusterRepository = binlogClusterRepository;
        this.binlogServerRepository = binlogServerRepository;
        this.obTenantBinlogServiceRepository = obTenantBinlogServiceRepository;
        this.binlogInstanceRepository = binlogInstanceRepository;
        this.obTenantBinlogServiceObproxyClusterRepository = obTenantBinlogServiceObproxyClusterRepository;
        this.binlogObCompatibilityInfoRepository = binlogObCompatibilityInfoRepository;
    }

    public List<BinlogClusterEntity> listAllClusters() {
        return binlogClusterRepository.findAll();
    }

    /**
     * An unknown id raises BINLOG_CLUSTER_ID_NOT_FOUND with the id as its argument, so callers
     * never see null or an empty Optional here.
     */
    public BinlogClusterEntity nullSafeGetCluster(Long clusterId) {
        return binlogClusterRepository.findById(clusterId).orElseThrow(
                () -> ExceptionUtils.newException(ErrorCodes.BINLOG_CLUSTER_ID_NOT_FOUND, clusterId));
    }

    public BinlogServerEntity nullSafeGetServer(Long serverId) {
        return binlogServerRepository.findById(serverId).orElseThrow(
                () -> ExceptionUtils.newException(ErrorCodes.BINLOG_SERVER_ID_NOT_FOUND, serverId));
    }

    /**
     * Despite the method name, this looks up a binlog cluster, not a tenant binlog service, by
     * exact name. The result is empty when no cluster matches.
     */
    public Optional<BinlogClusterEntity> findBinlogServiceByName(String clusterName) {
        return binlogClusterRepository.findByNameEquals(clusterName);
    }

    public List<Long> findAllHostIdByClusterIds(List<Long> clusterIds) {
        return binlogServerRepository.findAllHostIdByClusterIds(clusterIds);
    }

    public List<Long> findAllClusterIds() {
        return binlogClusterRepository.findAllIds();
    }

    /**
     * Finds the server registered on the host and returns its owning cluster. The result is empty
     * when no server row uses that host id.
     */
    public Optional<BinlogClusterEntity> getClusterByHostId(Long hostId) {
        return binlogServerRepository.findByHostId(hostId).map(BinlogServerEntity::getCluster);
    }

    /**
     * Callers should keep the returned instance, because JPA may hand back a different managed
     * object than the one passed in.
     */
    public BinlogClusterEntity save(BinlogClusterEntity entity) {
        return binlogClusterRepository.saveAndFlush(entity);
    }

    public BinlogServerEntity save(BinlogServerEntity entity) {
        return binlogServerRepository.saveAndFlush(entity);
    }

    /**
     * Server rows go first so that none is left pointing at a deleted cluster id. Tenant binlog
     * services and instances of the cluster are untouched here;
     * deleteTenantBinlogServiceByBinlogClusterId handles those.
     */
    public void deleteCluster(Long clusterId) {
        binlogServerRepository.deleteByClusterId(clusterId);
        binlogClusterRepository.deleteById(clusterId);
    }

    public void updateClusterStatus(Long clusterId, BinlogClusterStatus status) {
        binlogClusterRepository.updateStatus(clusterId, status);
    }

    public void updateServerStatus(Long serverId, BinlogServerStatus status) {
        binlogServerRepository.updateStatus(serverId, status);
    }

    /**
     * The new status comes before the expected old one, both here and in the repository call, so
     * swapping the arguments silently changes the meaning. The repository's int result is returned
     * unchanged.
     */
    public int compareAndUpdateServerStatus(
            Long serverId,
            BinlogServerStatus newStatus,
            BinlogServerStatus oldStatus) {
        return binlogServerRepository.compareAndUpdateStatus(serverId, newStatus, oldStatus);
    }

    public void deleteServersById(List<Long> serverIds) {
        binlogServerRepository.deleteAllById(serverIds);
    }

    public void updateBinlogClusterVersion(Long binlogClusterId, String version) {
        binlogClusterRepository.updateClusterVersion(binlogClusterId, version);
    }

    public List<ObTenantBinlogServiceEntity> listTenantBinlogServicesByBinlogClusterId(Long binlogClusterId) {
        return obTenantBinlogServiceRepository.findByBinlogClusterId(binlogClusterId);
    }

    /**
     * Although the parameter is named for instances, the ids are used as primary keys of tenant
     * binlog service rows through findAllById. Ids with no matching row are simply absent from the
     * result.
     */
    public List<ObTenantBinlogServiceEntity> listTenantBinlogServicesByIds(List<Long> binlogInstanceIds) {
        return obTenantBinlogServiceRepository.findAllById(binlogInstanceIds);
    }

    public List<ObTenantBinlogServiceEntity> listTenantBinlogServicesByTenantIds(List<Long> tenantIds) {
        return obTenantBinlogServiceRepository.findAllByTenantIds(tenantIds);
    }

    /**
     * Returns an empty Optional for a tenant without a binlog service; the overload below throws
     * instead.
     */
    public Optional<ObTenantBinlogServiceEntity> getTenantBinlogService(Long tenantId) {
        return obTenantBinlogServiceRepository.findByTenantId(tenantId);
    }

    public ObTenantBinlogServiceEntity nullSafeGetTenantBinlogService(Long tenantId) {
        return obTenantBinlogServiceRepository.findByTenantId(tenantId).orElseThrow(
                () -> ExceptionUtils.newException(ErrorCodes.BINLOG_TENANT_SERVICE_TENANT_ID_NOT_FOUND, tenantId));
    }

    /**
     * Looks a tenant service up by cluster id plus instance name. On a miss the error carries both
     * values.
     */
    @Deprecated
    public ObTenantBinlogServiceEntity nullSafeGetTenantBinlogService(Long binlogClusterId, String binlogInstanceName) {
        return obTenantBinlogServiceRepository.findByBinlogClusterIdAndBinlogInstanceName(binlogClusterId,
                binlogInstanceName)
                .orElseThrow(
                        () -> ExceptionUtils.newException(ErrorCodes.BINLOG_TENANT_SERVICE_INSTANCE_NAME_NOT_FOUND,
                                binlogClusterId,
                                binlogInstanceName));
    }

    public ObTenantBinlogServiceEntity save(ObTenantBinlogServiceEntity entity) {
        return obTenantBinlogServiceRepository.saveAndFlush(entity);
    }

    public ObTenantBinlogServiceObproxyClusterEntity save(ObTenantBinlogServiceObproxyClusterEntity entity) {
        return obTenantBinlogServiceObproxyClusterRepository.saveAndFlush(entity);
    }

    public List<Long> listTenantBinlogServiceIdsByObproxyClusterId(Long obproxyClusterId) {
        return obTenantBinlogServiceObproxyClusterRepository
                .listTenantBinlogServiceIdsByObproxyClusterId(obproxyClusterId);
    }

    /**
     * The lookup runs first, so an unknown tenant throws before anything is deleted. For example,
     * for tenant 7 with service id 42, the obproxy links and instances with service id 42 are
     * removed, then the service row for tenant 7.
     */
    public void deleteTenantBinlogService(Long tenantId) {
        ObTenantBinlogServiceEntity serviceEntity = nullSafeGetTenantBinlogService(tenantId);
        obTenantBinlogServiceObproxyClusterRepository.deleteByServiceId(serviceEntity.getId());
        binlogInstanceRepository.deleteByObTenantBinlogServiceId(serviceEntity.getId());
        obTenantBinlogServiceRepository.deleteByTenantId(tenantId);
    }

    public void deleteTenantBinlogServiceObproxyClusterByServiceId(Long serviceId) {
        obTenantBinlogServiceObproxyClusterRepository.deleteByServiceId(serviceId);
    }

    /**
     * Each service on the cluster goes through the same order as the single-tenant delete: links,
     * then instances, then the service entity. An empty list deletes nothing.
     */
    public void deleteTenantBinlogServiceByBinlogClusterId(Long binlogClusterId) {
        List<ObTenantBinlogServiceEntity> serviceEntities =
                obTenantBinlogServiceRepository.findByBinlogClusterId(binlogClusterId);
        for (ObTenantBinlogServiceEntity serviceEntity : serviceEntities) {
            obTenantBinlogServiceObproxyClusterRepository.deleteByServiceId(serviceEntity.getId());
            binlogInstanceRepository.deleteByObTenantBinlogServiceId(serviceEntity.getId());
            obTenantBinlogServiceRepository.delete(serviceEntity);
        }
    }

    public void updateTenantBinlogServiceSysUserName(Long tenantId, String sysUserName) {
        obTenantBinlogServiceRepository.updateSysUserName(tenantId, sysUserName);
    }

    public void updateTenantBinlogServiceInstanceName(Long tenantId, String instanceName) {
        obTenantBinlogServiceRepository.updateInstanceName(tenantId, instanceName);
    }

    public void updateTenantBinlogServiceInstanceInfo(Long tenantId, BinlogInstanceInfo binlogInstanceInfo) {
        // The info object is stored as a JSON string built by JsonUtils, not as structured
        // columns; updateBinlogInstanceInfo stores instance info the same way.
        String instanceInfoJson = JsonUtils.toJsonString(binlogInstanceInfo);
        obTenantBinlogServiceRepository.updateInstanceInfo(tenantId, instanceInfoJson);
    }

    public void updateTenantBinlogServiceStatus(Long tenantId, TenantBinlogServiceStatus status) {
        obTenantBinlogServiceRepository.updateStatus(tenantId, status);
    }

    public List<BinlogInstanceEntity> listBinlogInstancesByServiceId(Long serviceId) {
        return binlogInstanceRepository.findAllByServiceId(serviceId);
    }

    public List<BinlogInstanceEntity> listBinlogInstancesByClusterId(Long clusterId) {
        return binlogInstanceRepository.findAllByBinlogClusterId(clusterId);
    }

    /**
     * Deletes exactly the given entities. Passing an empty list removes nothing.
     */
    public void deleteAllBinlogInstances(List<BinlogInstanceEntity> instanceList) {
        binlogInstanceRepository.deleteAll(instanceList);
    }

    public void deleteBinlogInstance(Long id) {
        binlogInstanceRepository.deleteById(id);
    }

    public void deleteBinlogInstance(Long binlogClusterId, String binlogInstanceName) {
        binlogInstanceRepository.deleteByBinlogClusterIdAndInstanceName(binlogClusterId, binlogInstanceName);
    }

    /**
     * Unlike the cluster, server and service saves, this one discards the saved entity. Callers
     * keep only the instance they passed in.
     */
    public void save(BinlogInstanceEntity entity) {
        binlogInstanceRepository.saveAndFlush(entity);
    }

    public void updateBinlogInstanceIp(Long id, String ip) {
        binlogInstanceRepository.updateIp(id, ip);
    }

    public void updateBinlogInstanceStatus(Long id, TenantBinlogServiceStatus status) {
        binlogInstanceRepository.updateStatus(id, status);
    }

    /**
     * Takes the instance name before the cluster id, the reverse of deleteBinlogInstance(Long,
     * String). Keep the order when calling.
     */
    public void updateBinlogInstanceStatus(String instanceName, Long binlogClusterId,
            TenantBinlogServiceStatus status) {
        binlogInstanceRepository.updateStatusByBinlogInstanceName(instanceName, binlogClusterId, status);
    }

    public void updateBinlogInstanceRole(Long id, BinlogInstanceRole role) {
        binlogInstanceRepository.updateRole(id, role);
    }

    public void updateBinlogInstanceInfo(Long id, BinlogInstanceInfo binlogInstanceInfo) {
        String instanceInfoJson = JsonUtils.toJsonString(binlogInstanceInfo);
        binlogInstanceRepository.updateInstanceInfo(id, instanceInfoJson);
    }

    /**
     * The not-found error is built from the instance name alone, so the cluster id does not appear
     * in it.
     */
    public BinlogInstanceEntity nullSafeGetBinlogInstance(Long binlogClusterId, String instanceName) {
        return binlogInstanceRepository.findByBinlogClusterIdAndAndInstanceName(binlogClusterId, instanceName)
                .orElseThrow(
                        () -> ExceptionUtils.newException(ErrorCodes.BINLOG_INSTANCE_NOT_FOUND, instanceName));
    }

    public void save(BinlogObCompatibilityInfoEntity entity) {
        binlogObCompatibilityInfoRepository.saveAndFlush(entity);
    }

    public Optional<BinlogObCompatibilityInfoEntity> findBinlogObCompatibilityInfoByBinlogVersion(
            String binlogVersion) {
        return binlogObCompatibilityInfoRepository.findByBinlogVersion(binlogVersion);
    }

    /**
     * The JSON text is stored as given; unlike the instance info updates, nothing is serialized
     * here.
     */
    public void updateVersionCompatibleJson(Long id, String versionCompatibleJson) {
        binlogObCompatibilityInfoRepository.updateVersionCompatibleJson(id, versionCompatibleJson);
    }
}
