/*
 * Data-access contract for tenant records kept in the metadb. It covers lookups by metadb id, by
 * cluster plus name and by cluster plus the cluster-side tenant id, along with listings, field
 * updates, standby relations, service names, connection strings and parameter-change history.
 * Methods prefixed nullSafe throw when nothing matches, while the matching getTenant methods
 * return an Optional, so callers choose between failing and branching. TenantDaoManagerImpl
 * implements it with JPA queries for the private deployment.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantParameterType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.constant.ob.tenant.ZoneDeployMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantConnectionStringEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantParameterChangeEntity;
import com.veldevel.ocp.obops.common.param.QueryTenantParam;
import com.veldevel.ocp.obops.parameter.param.QueryParameterChangeParam;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface TenantDaoManager {

    /**
     * In TenantDaoManagerImpl, a null id and an unknown id both end in an OB_TENANT_ID_NOT_FOUND
     * exception; null is never returned.
     */
    ObTenantEntity nullSafeGetTenant(Long id);

    /**
     * The Optional form of the lookup above; in TenantDaoManagerImpl it is empty for a null id as
     * well as for a missing row.
     */
    Optional<ObTenantEntity> getTenant(Long id);

    /**
     * Matches the name exactly within one cluster; in TenantDaoManagerImpl a missing tenant raises
     * OB_TENANT_NAME_NOT_FOUND.
     */
    ObTenantEntity nullSafeGetTenant(Long clusterId, String tenantName);

    /**
     * obTenantId is the id the cluster operators take, as in DeadLockServiceImpl and
     * TenantServiceImpl, not the metadb primary key used by the one-argument overloads.
     */
    ObTenantEntity nullSafeGetTenant(Long clusterId, Long obTenantId);

    /**
     * Takes the metadb id and also requires the tenant to belong to clusterId; in
     * TenantDaoManagerImpl a tenant of another cluster gets the same not-found error as a missing
     * one.
     */
    ObTenantEntity nullSafeGetTenantByTenantId(Long clusterId, Long tenantId);

    /**
     * In TenantDaoManagerImpl the list is ordered by metadb id and is empty for a cluster without
     * tenants.
     */
    List<ObTenantEntity> listTenant(Long clusterId);

    Optional<List<ObTenantEntity>> listTenantOptional(Long clusterId);

    Optional<ObTenantEntity> getTenant(Long clusterId, String tenantName);

    Optional<ObTenantEntity> getTenant(Long clusterId, Long obTenantId);

    /**
     * The tenant named sys in the cluster, found through the name lookup, so it throws rather than
     * returning null when there is none.
     */
    ObTenantEntity getSysTenant(Long clusterId);

    boolean isTenantExist(Long clusterId, String tenantName);

    boolean isTenantNotExist(Long clusterId, String tenantName);

    ObTenantEntity saveTenant(ObTenantEntity entity);

    void deleteTenant(ObTenantEntity entity);

    void deleteTenantRelatedInfo(Long tenantId);

    void deleteTenant(Long tenantId);

    int updateName(Long tenantId, String oldName, String newName);

    int updateLockStatus(Long tenantId, Boolean locked);

    int updateReadonlyStatus(Long tenantId, Boolean readonly);

    int updatePrimaryZone(Long tenantId, String primaryZone);

    int updateZoneList(Long tenantId, String zoneListStr);

    int updateLocality(Long tenantId, String locality);

    int updateDescription(Long tenantId, String description);

    int updateStatus(Long tenantId, TenantStatus status);

    int batchUpdateStatus(List<Long> tenantIdList, TenantStatus status);

    int updateArbitrationStatus(Long tenantId, TenantArbitrationStatus status);

    int updateArbitrationStatus(List<Long> tenantIdList, TenantArbitrationStatus status);

    int updateRole(Long tenantId, TenantRole role);

    int updatePrimaryTenant(Long tenantId, ObTenantEntity primaryTenant);

    int updatePrimaryTenant(Long tenantId, Long primaryTenantId);

    int batchUpdatePrimaryTenant(Long oldPrimaryTenantId, Long newPrimaryTenantId);

    int updateLogTransportMode(Long tenantId, LogTransportMode logTransportMode);

    int updateStatusByCluster(Long clusterId, TenantStatus status);

    int batchUpdateTenantStatus(List<Long> tenantIds, TenantStatus status);

    List<ObTenantEntity> listAllTenant();

    List<ObTenantOverview> listAllTenantOverview();

    List<ObTenantOverview> listTenantOverviewByClusterId(Long clusterId);

    Page<ObTenantEntity> queryTenant(QueryTenantParam queryParam, Pageable pageable);

    ObTenantParameterChangeEntity saveParameterChange(ObTenantParameterChangeEntity entity);

    Page<ObTenantParameterChangeEntity> queryParameterChange(QueryParameterChangeParam queryParam, Pageable pageable);

    List<String> queryParameterChangeName(Long tenantId, TenantParameterType parameterType);

    List<ObTenantEntity> listStandbyTenants(Long tenantId);

    int countStandbyTenant(Long tenantId);

    List<ObTenantEntity> listAllTenantsInSameStandbyRelation(Long tenantId);

    Optional<ObTenantEntity> findRootPrimaryTenant(Long tenantId);

    boolean isServiceNameExists(String serviceName);

    List<ObTenantEntity> listByServiceName(String serviceName);

    int updateServiceName(Long tenantId, String serviceName, ServiceNameStatus status);

    int batchUpdateServiceName(List<Long> tenantIdList, String serviceName, ServiceNameStatus status);

    ServiceNameStatus analyzeTenantServiceNameStatus(ObTenantEntity tenant, String serviceName);

    List<ObTenantEntity> listServiceNameConflictTenants(Long tenantId, String serviceName);

    List<ObTenantOverview> findByIds(List<Long> tenantIds);

    /**
     * TenantDaoManagerImpl returns an empty list for null or empty ids without querying; otherwise
     * it returns only the ids that exist, ordered by id.
     */
    List<ObTenantEntity> listTenants(Collection<Long> ids);

    /**
     * Reads ObTenantOverview, an entity separate from ObTenantEntity, by the tenant's metadb id.
     */
    ObTenantOverview nullSafeGetTenantOverview(Long tenantId);

    ObTenantConnectionStringEntity nullSafeGetObTenantConnectionString(Long connectionStringId);

    ObTenantConnectionStringEntity saveObTenantConnectionString(ObTenantConnectionStringEntity entity);

    void deleteObTenantConnectionString(Long connectionStringId);

    List<ObTenantConnectionStringEntity> listObTenantConnectionStringByTenantId(Long tenantId);

    int batchUpdateTenantTdeCmkId(List<Long> tenantIds, Long tdeCmkId);

    ObTenantOverview nullSafeGetById(Long tenantId);

    int updateTenantZoneDeployMode(Long tenantId, ZoneDeployMode zoneDeployModee);


}
