/*
 * Reads tenant rows from the metadb through a JPA EntityManager, and is registered only when the
 * property ocp.env is private or unset. Lookups go by metadb id with EntityManager.find, or by
 * JPQL on cluster plus name, cluster plus obTenantId, or a set of ids. The nullSafe methods wrap
 * the Optional lookups and turn an empty result into a not-found exception with an error code.
 * List queries order by id so that repeated calls return rows in the same order. No state is held
 * besides the injected EntityManager, and no method here writes to the database.
 */
package com.veldevel.ocp.obops.tenant.internal;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantParameterType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.constant.ob.tenant.ZoneDeployMode;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantConnectionStringEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantParameterChangeEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.common.param.QueryTenantParam;
import com.veldevel.ocp.obops.parameter.param.QueryParameterChangeParam;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Tenants in the metadb, for the platform's own (private) deployment. Methods that no job calls follow the
 * cloud implementation's convention and throw NotImplementedException.
 */
@Component
@ConditionalOnProperty(name = "ocp.env", havingValue = "private", matchIfMissing = true)
public class TenantDaoManagerImpl implements TenantDaoManager {

    /**
     * The exact name the sys tenant has in the metadb; getSysTenant passes it to the
     * cluster-plus-name query, which compares with = and not LIKE.
     */
    private static final String SYS_TENANT_NAME = "sys";

    /**
     * Spring injects a shared, transaction-bound proxy here, so one field serves concurrent
     * callers, and each query runs in the caller's transaction when there is one.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public ObTenantEntity nullSafeGetTenant(Long id) {
        // Delegates to the Optional lookup, so a null id raises OB_TENANT_ID_NOT_FOUND with a null
        // argument instead of a NullPointerException.
        return getTenant(id).orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.OB_TENANT_ID_NOT_FOUND, id));
    }

    @Override
    public Optional<ObTenantEntity> getTenant(Long id) {
        // The null check comes first because EntityManager.find rejects a null primary key with
        // IllegalArgumentException. find returns null for an absent row, which ofNullable turns
        // into an empty Optional.
        return id == null ? Optional.empty() : Optional.ofNullable(entityManager.find(ObTenantEntity.class, id));
    }

    @Override
    public ObTenantEntity nullSafeGetTenant(Long clusterId, String tenantName) {
        // The error is built with both the cluster id and the name.
        return getTenant(clusterId, tenantName).orElseThrow(
                () -> ExceptionUtils.newException(ErrorCodes.OB_TENANT_NAME_NOT_FOUND, clusterId, tenantName));
    }

    @Override
    public ObTenantEntity nullSafeGetTenant(Long clusterId, Long obTenantId) {
        // The Optional getTenant(clusterId, obTenantId) further down does query the database; this
        // throwing overload does not call it.
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public ObTenantEntity nullSafeGetTenantByTenantId(Long clusterId, Long tenantId) {
        // Looks up by primary key, then keeps the row only if its cluster id equals clusterId.
        // Example: tenant 7 lives in cluster 2, so a call with (3, 7) empties the Optional and
        // throws OB_TENANT_ID_NOT_FOUND for 7, just as for a missing row. Objects.equals lets a
        // null clusterId match only a tenant whose cluster id is also null.
        return getTenant(tenantId).filter(t -> Objects.equals(t.getClusterId(), clusterId))
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.OB_TENANT_ID_NOT_FOUND, tenantId));
    }

    @Override
    public List<ObTenantEntity> listTenant(Long clusterId) {
        // Navigates the obCluster relation to its id. A null clusterId matches no row, because an
        // SQL comparison with NULL is never true, so the result is empty rather than every tenant.
        return entityManager.createQuery("SELECT t FROM ObTenantEntity t WHERE t.obCluster.id = :clusterId "
                + "ORDER BY t.id", ObTenantEntity.class)
                .setParameter("clusterId", clusterId).getResultList();
    }

    @Override
    public Optional<List<ObTenantEntity>> listTenantOptional(Long clusterId) {
        // listTenant above returns the cluster's tenants as a plain list; this wrapped form does
        // not call it.
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public Optional<ObTenantEntity> getTenant(Long clusterId, String tenantName) {
        // Using getResultList with findFirst avoids the NoResultException and
        // NonUniqueResultException that getSingleResult would raise. No row gives an empty
        // Optional. If two rows shared a name, the first one returned would win, and there is no
        // ORDER BY to fix which.
        return entityManager.createQuery("SELECT t FROM ObTenantEntity t WHERE t.obCluster.id = :clusterId "
                + "AND t.name = :name", ObTenantEntity.class)
                .setParameter("clusterId", clusterId).setParameter("name", tenantName)
                .getResultList().stream().findFirst();
    }

    @Override
    public Optional<ObTenantEntity> getTenant(Long clusterId, Long obTenantId) {
        // Same pattern as the name lookup, keyed on obTenantId within the cluster; a null for
        // either argument matches nothing.
        return entityManager.createQuery("SELECT t FROM ObTenantEntity t WHERE t.obCluster.id = :clusterId "
                + "AND t.obTenantId = :obTenantId", ObTenantEntity.class)
                .setParameter("clusterId", clusterId).setParameter("obTenantId", obTenantId)
                .getResultList().stream().findFirst();
    }

    @Override
    public ObTenantEntity getSysTenant(Long clusterId) {
        // Throws OB_TENANT_NAME_NOT_FOUND, built with the cluster id and sys, when the cluster has
        // no tenant of that name.
        return nullSafeGetTenant(clusterId, SYS_TENANT_NAME);
    }

    @Override
    public boolean isTenantExist(Long clusterId, String tenantName) {
        // getTenant(clusterId, tenantName) answers the same question with a real query; neither
        // this method nor isTenantNotExist below uses it.
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public boolean isTenantNotExist(Long clusterId, String tenantName) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public ObTenantEntity saveTenant(ObTenantEntity entity) {
        throw ExceptionUtils.newException(NotImplementedException.class, entity);
    }

    @Override
    public void deleteTenant(ObTenantEntity entity) {
        throw ExceptionUtils.newException(NotImplementedException.class, entity);
    }

    @Override
    public void deleteTenantRelatedInfo(Long tenantId) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public void deleteTenant(Long tenantId) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public int updateName(Long tenantId, String oldName, String newName) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public int updateLockStatus(Long tenantId, Boolean locked) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public int updateReadonlyStatus(Long tenantId, Boolean readonly) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public int updatePrimaryZone(Long tenantId, String primaryZone) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public int updateZoneList(Long tenantId, String zoneListStr) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public int updateLocality(Long tenantId, String locality) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public int updateDescription(Long tenantId, String description) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public int updateStatus(Long tenantId, TenantStatus status) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public int batchUpdateStatus(List<Long> tenantIdList, TenantStatus status) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantIdList);
    }

    @Override
    public int updateArbitrationStatus(Long tenantId, TenantArbitrationStatus status) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public int updateArbitrationStatus(List<Long> tenantIdList, TenantArbitrationStatus status) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantIdList);
    }

    @Override
    public int updateRole(Long tenantId, TenantRole role) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public int updatePrimaryTenant(Long tenantId, ObTenantEntity primaryTenant) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public int updatePrimaryTenant(Long tenantId, Long primaryTenantId) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public int batchUpdatePrimaryTenant(Long oldPrimaryTenantId, Long newPrimaryTenantId) {
        throw ExceptionUtils.newException(NotImplementedException.class, oldPrimaryTenantId);
    }

    @Override
    public int updateLogTransportMode(Long tenantId, LogTransportMode logTransportMode) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public int updateStatusByCluster(Long clusterId, TenantStatus status) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public int batchUpdateTenantStatus(List<Long> tenantIds, TenantStatus status) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantIds);
    }

    @Override
    public List<ObTenantEntity> listAllTenant() {
        // Every tenant of every cluster, ordered by id, loaded in one unpaged query.
        return entityManager.createQuery("SELECT t FROM ObTenantEntity t ORDER BY t.id", ObTenantEntity.class)
                .getResultList();
    }

    @Override
    public List<ObTenantOverview> listAllTenantOverview() {
        // ObTenantOverview rows can be read here only one at a time, through
        // nullSafeGetTenantOverview.
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    @Override
    public List<ObTenantOverview> listTenantOverviewByClusterId(Long clusterId) {
        throw ExceptionUtils.newException(NotImplementedException.class, clusterId);
    }

    @Override
    public Page<ObTenantEntity> queryTenant(QueryTenantParam queryParam, Pageable pageable) {
        throw ExceptionUtils.newException(NotImplementedException.class, queryParam);
    }

    @Override
    public ObTenantParameterChangeEntity saveParameterChange(ObTenantParameterChangeEntity entity) {
        throw ExceptionUtils.newException(NotImplementedException.class, entity);
    }

    @Override
    public Page<ObTenantParameterChangeEntity> queryParameterChange(QueryParameterChangeParam queryParam, Pageable pageable) {
        throw ExceptionUtils.newException(NotImplementedException.class, queryParam);
    }

    @Override
    public List<String> queryParameterChangeName(Long tenantId, TenantParameterType parameterType) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public List<ObTenantEntity> listStandbyTenants(Long tenantId) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public int countStandbyTenant(Long tenantId) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public List<ObTenantEntity> listAllTenantsInSameStandbyRelation(Long tenantId) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public Optional<ObTenantEntity> findRootPrimaryTenant(Long tenantId) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public boolean isServiceNameExists(String serviceName) {
        throw ExceptionUtils.newException(NotImplementedException.class, serviceName);
    }

    @Override
    public List<ObTenantEntity> listByServiceName(String serviceName) {
        throw ExceptionUtils.newException(NotImplementedException.class, serviceName);
    }

    @Override
    public int updateServiceName(Long tenantId, String serviceName, ServiceNameStatus status) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public int batchUpdateServiceName(List<Long> tenantIdList, String serviceName, ServiceNameStatus status) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantIdList);
    }

    @Override
    public ServiceNameStatus analyzeTenantServiceNameStatus(ObTenantEntity tenant, String serviceName) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenant);
    }

    @Override
    public List<ObTenantEntity> listServiceNameConflictTenants(Long tenantId, String serviceName) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public List<ObTenantOverview> findByIds(List<Long> tenantIds) {
        // listTenants, the next method, reads ObTenantEntity rows for a set of ids; this overview
        // variant does not delegate to it.
        throw ExceptionUtils.newException(NotImplementedException.class, tenantIds);
    }

    @Override
    public List<ObTenantEntity> listTenants(Collection<Long> ids) {
        // A null or empty collection is answered here without a query, since binding an empty
        // collection would give an empty IN list, which many databases reject. A fresh mutable
        // list is returned in that case.
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        // Ids with no row are left out, a duplicated id still gives one row, and rows come back in
        // id order rather than input order. Example: ids [9, 3, 9], with both tenants present,
        // give tenant 3 then tenant 9.
        return entityManager.createQuery("SELECT t FROM ObTenantEntity t WHERE t.id IN :ids ORDER BY t.id",
                ObTenantEntity.class).setParameter("ids", ids).getResultList();
    }

    @Override
    public ObTenantOverview nullSafeGetTenantOverview(Long tenantId) {
        // ObTenantOverview is an entity class of its own, read by the same primary key. The null
        // guard mirrors getTenant(Long), since find rejects a null key.
        ObTenantOverview overview = tenantId == null ? null : entityManager.find(ObTenantOverview.class, tenantId);
        if (overview == null) {
            // Same error code as the ObTenantEntity lookups, so callers see one not-found error
            // for both kinds of tenant record.
            throw ExceptionUtils.newException(ErrorCodes.OB_TENANT_ID_NOT_FOUND, tenantId);
        }
        return overview;
    }

    @Override
    public ObTenantConnectionStringEntity nullSafeGetObTenantConnectionString(Long connectionStringId) {
        throw ExceptionUtils.newException(NotImplementedException.class, connectionStringId);
    }

    @Override
    public ObTenantConnectionStringEntity saveObTenantConnectionString(ObTenantConnectionStringEntity entity) {
        throw ExceptionUtils.newException(NotImplementedException.class, entity);
    }

    @Override
    public void deleteObTenantConnectionString(Long connectionStringId) {
        throw ExceptionUtils.newException(NotImplementedException.class, connectionStringId);
    }

    @Override
    public List<ObTenantConnectionStringEntity> listObTenantConnectionStringByTenantId(Long tenantId) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public int batchUpdateTenantTdeCmkId(List<Long> tenantIds, Long tdeCmkId) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantIds);
    }

    @Override
    public ObTenantOverview nullSafeGetById(Long tenantId) {
        // nullSafeGetTenantOverview above reads the same type by tenant id with find; this method
        // does not call it.
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

    @Override
    public int updateTenantZoneDeployMode(Long tenantId, ZoneDeployMode zoneDeployModee) {
        throw ExceptionUtils.newException(NotImplementedException.class, tenantId);
    }

}
