/*
 * Answers tenant lookups by reading the tenant lists held on cluster entities from
 * ClusterDaoManager, instead of querying tenants directly. Each working method resolves the
 * ClusterDaoManager bean through BeanUtils at call time, so the class keeps no fields or shared
 * state and needs no call order. A lookup by name or id first loads one cluster with
 * nullSafeGetCluster and then scans its tenants, while listAllTenant merges the tenants of every
 * cluster. The other operations either raise NotImplementedException built by ExceptionUtils, some
 * with one argument attached, or return a fixed value without reading anything.
 */
package com.veldevel.ocp.perf.platform.internal;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantParameterType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.constant.ob.tenant.ZoneDeployMode;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantConnectionStringEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantParameterChangeEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.common.param.QueryTenantParam;
import com.veldevel.ocp.obops.parameter.param.QueryParameterChangeParam;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Has no fields and no explicit constructor, so any instance behaves the same as any other; the
 * ClusterDaoManager it relies on is looked up on each call, not held.
 */
public class TenantDaoManagerOnCloudImpl implements TenantDaoManager {
    /**
     * Never returns normally: ExceptionUtils.newException builds a NotImplementedException with
     * the id attached, and the throw raises it to the caller.
     */
    public ObTenantEntity nullSafeGetTenant(Long id) {
        throw ExceptionUtils.newException(NotImplementedException.class, id);
    }

    public Optional<ObTenantEntity> getTenant(Long id) {
        throw ExceptionUtils.newException(NotImplementedException.class, id);
    }

    /**
     * Scans the cluster's tenants in list order and returns the first one whose name equals
     * tenantName ignoring case, so "SYS" matches a tenant named "sys". It returns null when no
     * tenant matches, and also when tenantName is null, because String.equalsIgnoreCase(null) is
     * false.
     */
    public ObTenantEntity nullSafeGetTenant(Long clusterId, String tenantName) {
        // The bean is fetched through BeanUtils on every call, so this method depends on the bean
        // being available at call time.
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        // What happens for an unknown clusterId is left to nullSafeGetCluster; this method does no
        // check of its own before reading the tenants.
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        return clusterEntity.getTenants().stream().filter(c -> c.getName().equalsIgnoreCase(tenantName))
                .findFirst().orElse(null);
    }

    public ObTenantEntity nullSafeGetTenant(Long clusterId, Long obTenantId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    /**
     * Compares the entity id with tenantId using Long.equals, which compares values: a tenant
     * whose id is 1001L matches a tenantId of 1001L even when the two are different Long objects.
     * A null tenantId never matches, so the result is then null, as it is when no tenant has that
     * id.
     */
    public ObTenantEntity nullSafeGetTenantByTenantId(Long clusterId, Long tenantId) {
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        return clusterEntity.getTenants().stream().filter(c -> c.getId().equals(tenantId))
                .findFirst().orElse(null);
    }

    /**
     * Returns the cluster's tenant list exactly as getTenants gives it, with no filtering or
     * sorting.
     */
    public List<ObTenantEntity> listTenant(Long clusterId) {
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        return clusterEntity.getTenants();
    }

    /**
     * Turns any Exception raised by listTenant into Optional.empty, so callers cannot tell an
     * unknown cluster from another failure. Optional.of also throws NullPointerException when the
     * list is null, and that is caught here too, so a null tenant list also gives an empty
     * Optional.
     */
    public Optional<List<ObTenantEntity>> listTenantOptional(Long clusterId) {
        try {
            return Optional.of(listTenant(clusterId));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Like the other lookups that throw NotImplementedException, this attaches only clusterId to
     * the exception and ignores the name.
     */
    public Optional<ObTenantEntity> getTenant(Long clusterId, String tenantName) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    public Optional<ObTenantEntity> getTenant(Long clusterId, Long obTenantId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    public ObTenantEntity getSysTenant(Long clusterId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    public boolean isTenantExist(Long clusterId, String tenantName) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    public boolean isTenantNotExist(Long clusterId, String tenantName) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    /**
     * Raises NotImplementedException with the whole entity attached, so nothing is stored.
     */
    public ObTenantEntity saveTenant(ObTenantEntity entity) {
        throw ExceptionUtils.newException(NotImplementedException.class, entity);
    }

    public void deleteTenant(ObTenantEntity entity) {
        throw ExceptionUtils.newException(NotImplementedException.class, entity);
    }

    public void deleteTenantRelatedInfo(Long tenantId) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    public void deleteTenant(Long tenantId) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    public int updateName(Long tenantId, String oldName, String newName) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    public int updateLockStatus(Long tenantId, Boolean locked) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    public int updateReadonlyStatus(Long tenantId, Boolean readonly) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    public int updatePrimaryZone(Long tenantId, String primaryZone) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    public int updateZoneList(Long tenantId, String zoneListStr) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    public int updateLocality(Long tenantId, String locality) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    public int updateDescription(Long tenantId, String description) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    public int updateStatus(Long tenantId, TenantStatus status) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    /**
     * Returns 0 for any list and status, without reading either argument.
     */
    public int batchUpdateStatus(List<Long> tenantIdList, TenantStatus status) {
        return 0;
    }

    public int updateArbitrationStatus(Long tenantId, TenantArbitrationStatus status) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    public int updateArbitrationStatus(List<Long> tenantIdList, TenantArbitrationStatus status) {
        return 0;
    }

    public int updateRole(Long tenantId, TenantRole role) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    public int updatePrimaryTenant(Long tenantId, ObTenantEntity primaryTenant) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    public int updatePrimaryTenant(Long tenantId, Long primaryTenantId) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    /**
     * Builds the exception with no argument, unlike the neighbouring methods that attach a tenant
     * id.
     */
    public int batchUpdatePrimaryTenant(Long oldPrimaryTenantId, Long newPrimaryTenantId) {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    public int updateLogTransportMode(Long tenantId, LogTransportMode logTransportMode) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    public int updateStatusByCluster(Long clusterId, TenantStatus status) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    public int batchUpdateTenantStatus(List<Long> tenantIds, TenantStatus status) {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    /**
     * Loads every cluster from allCluster and joins their tenant lists in cluster order: clusters
     * A with tenants [t1, t2] and B with [t3] give [t1, t2, t3]. No clusters give an empty list,
     * and a tenant held on two clusters would appear twice, since nothing removes duplicates.
     */
    public List<ObTenantEntity> listAllTenant() {
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        List<ObClusterEntity> clusterEntityList = clusterDaoManager.allCluster();
        return clusterEntityList.stream().flatMap(c -> c.getTenants().stream()).collect(Collectors.toList());

    }

    public List<ObTenantOverview> listAllTenantOverview() {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    public List<ObTenantOverview> listTenantOverviewByClusterId(Long clusterId) {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    public Page<ObTenantEntity> queryTenant(QueryTenantParam queryParam, Pageable pageable) {
        throw ExceptionUtils.newException(NotImplementedException.class, queryParam);
    }

    public ObTenantParameterChangeEntity saveParameterChange(ObTenantParameterChangeEntity entity) {
        throw ExceptionUtils.newException(NotImplementedException.class, entity);
    }

    /**
     * Raises NotImplementedException with the query parameter attached; the pageable is ignored.
     */
    public Page<ObTenantParameterChangeEntity> queryParameterChange(QueryParameterChangeParam queryParam,
                                                                    Pageable pageable) {
        throw ExceptionUtils.newException(NotImplementedException.class, queryParam);
    }

    /**
     * Attaches parameterType, not tenantId, to the exception it raises.
     */
    public List<String> queryParameterChangeName(Long tenantId, TenantParameterType parameterType) {
        throw ExceptionUtils.newException(NotImplementedException.class, parameterType);
    }

    /**
     * Returns null for every tenantId, not an empty list, so a caller that iterates the result
     * must check for null first.
     */
    public List<ObTenantEntity> listStandbyTenants(Long tenantId) {
        return null;
    }

    public int countStandbyTenant(Long tenantId) {
        return 0;
    }

    public List<ObTenantEntity> listAllTenantsInSameStandbyRelation(Long tenantId) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    /**
     * Returns Optional.empty for every tenantId, so callers are always told that no root primary
     * tenant exists.
     */
    public Optional<ObTenantEntity> findRootPrimaryTenant(Long tenantId) {
        return Optional.empty();
    }

    /**
     * Reports every service name as unused, whatever value is passed.
     */
    public boolean isServiceNameExists(String serviceName) {
        return false;
    }

    /**
     * Returns null, not an empty list, for every service name.
     */
    public List<ObTenantEntity> listByServiceName(String serviceName) {
        return null;
    }

    public int updateServiceName(Long tenantId, String serviceName, ServiceNameStatus status) {
        return 0;
    }

    public int batchUpdateServiceName(List<Long> tenantIdList, String serviceName, ServiceNameStatus status) {
        return 0;
    }

    /**
     * Returns null for any tenant and service name, so callers get no ServiceNameStatus to branch
     * on.
     */
    public ServiceNameStatus analyzeTenantServiceNameStatus(ObTenantEntity tenant, String serviceName) {
        return null;
    }

    public List<ObTenantEntity> listServiceNameConflictTenants(Long tenantId, String serviceName) {
        return null;
    }

    /**
     * Collections.emptyList is immutable, so a caller that tries to add to this result gets
     * UnsupportedOperationException.
     */
    public List<ObTenantOverview> findByIds(List<Long> tenantIds) {
        return Collections.emptyList();
    }

    /**
     * Returns the same immutable empty list for any collection of ids, including a null one.
     */
    public List<ObTenantEntity> listTenants(Collection<Long> ids) {
        return Collections.emptyList();
    }

    public ObTenantOverview nullSafeGetTenantOverview(Long tenantId) {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    public ObTenantConnectionStringEntity nullSafeGetObTenantConnectionString(Long connectionStringId) {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    public ObTenantConnectionStringEntity saveObTenantConnectionString(ObTenantConnectionStringEntity entity) {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    public void deleteObTenantConnectionString(Long connectionStringId) {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    public List<ObTenantConnectionStringEntity> listObTenantConnectionStringByTenantId(Long tenantId) {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    /**
     * Returns 0 for any ids and key id, without reading either argument.
     */
    public int batchUpdateTenantTdeCmkId(List<Long> tenantIds, Long tdeCmkId) {
        return 0;
    }

    public ObTenantOverview nullSafeGetById(Long tenantId) {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    /**
     * Raises NotImplementedException with no argument attached, so neither the tenant id nor the
     * deploy mode is included in it.
     */
    @Override
    public int updateTenantZoneDeployMode(Long tenantId, ZoneDeployMode zoneDeployMode) {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }
}
