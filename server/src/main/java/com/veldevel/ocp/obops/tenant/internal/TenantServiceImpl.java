/*
 * Turns metadb tenant rows into the Tenant view model and adds live cluster data where asked.
 * Single and list lookups go through TenantDaoManager and the shared toTenant and fill mapping.
 * The filtered page query builds JPQL itself on the EntityManager, running a count query and a
 * page query over one WHERE clause. The summary joins the metadb row with system variables and
 * units that a system operator reads from the cluster.
 */
package com.veldevel.ocp.obops.tenant.internal;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.common.param.QueryTenantParam;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;
import com.veldevel.ocp.obops.tenant.model.TenantZone;
import com.veldevel.ocp.obops.tenant.model.Unit;
import com.veldevel.ocp.obops.tenant.model.UnitConfig;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObUnit;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class TenantServiceImpl implements TenantService {

    /**
     * These three constants are keys looked up in the map from getSysVariables; a key missing from
     * that map leaves the matching TenantInfo field null.
     */
    static final String WHITELIST_VARIABLE = "ob_tcp_invited_nodes";

    static final String CHARSET_VARIABLE = "character_set_server";

    static final String COLLATION_VARIABLE = "collation_server";

    /**
     * Used only by listTenantView, which queries ObTenantEntity directly rather than through
     * TenantDaoManager.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    @Override
    public Tenant getTenant(Long tenantId) {
        return toTenant(tenantDaoManager.nullSafeGetTenant(tenantId));
    }

    @Override
    public Optional<Tenant> tryGetTenant(Long tenantId) {
        return tenantDaoManager.getTenant(tenantId).map(TenantServiceImpl::toTenant);
    }

    @Override
    public boolean isTenantExist(Long tenantId) {
        return tenantDaoManager.getTenant(tenantId).isPresent();
    }

    @Override
    public List<Tenant> listTenantByClusterId(Long clusterId) {
        return tenantDaoManager.listTenant(clusterId).stream().map(TenantServiceImpl::toTenant)
                .collect(Collectors.toList());
    }

    @Override
    public List<Tenant> listAllTenant() {
        return tenantDaoManager.listAllTenant().stream().map(TenantServiceImpl::toTenant)
                .collect(Collectors.toList());
    }

    @Override
    public Page<Tenant> listTenantView(QueryTenantParam param, Pageable pageable) {
        // Starting with 1 = 1 lets each filter below append with AND, whether or not an earlier
        // filter was added.
        StringBuilder where = new StringBuilder(" WHERE 1 = 1");
        // A null param means no filters: all tenants, paged.
        QueryTenantParam p = param == null ? new QueryTenantParam() : param;
        if (p.getTenantIdSet() != null) {
            // A null id set means no id filter, but an empty one means match nothing. In that case
            // the method returns an empty page with total 0 at once, without running a query or
            // binding an empty IN list. The cluster set below follows the same rule.
            if (p.getTenantIdSet().isEmpty()) {
                return new PageImpl<>(new ArrayList<>(), pageable, 0);
            }
            where.append(" AND t.id IN :tenantIds");
        }
        if (p.getClusterIdSet() != null) {
            if (p.getClusterIdSet().isEmpty()) {
                return new PageImpl<>(new ArrayList<>(), pageable, 0);
            }
            where.append(" AND t.obCluster.id IN :clusterIds");
        }
        if (StringUtils.isNotBlank(p.getName())) {
            where.append(" AND t.name LIKE :name");
        }
        // The count query and the page query share the same WHERE text, so the total and the
        // content cover the same rows.
        TypedQuery<Long> count = entityManager.createQuery("SELECT COUNT(t) FROM ObTenantEntity t" + where,
                Long.class);
        TypedQuery<ObTenantEntity> list = entityManager.createQuery("SELECT t FROM ObTenantEntity t" + where
                + " ORDER BY t.id", ObTenantEntity.class);
        // These bindings repeat the conditions used to build the WHERE text and must stay in step
        // with them. JPA setParameter throws IllegalArgumentException for a name that is not in
        // the query, and a query with an unbound name fails when run.
        for (TypedQuery<?> q : Arrays.asList(count, list)) {
            if (p.getTenantIdSet() != null) {
                q.setParameter("tenantIds", p.getTenantIdSet());
            }
            if (p.getClusterIdSet() != null) {
                q.setParameter("clusterIds", p.getClusterIdSet());
            }
            if (StringUtils.isNotBlank(p.getName())) {
                // Substring match: the name ab binds %ab%. A % or _ inside the name is passed
                // through unchanged and acts as a LIKE wildcard.
                q.setParameter("name", "%" + p.getName() + "%");
            }
        }
        // Only the page query is limited; an unpaged request gets every match. Example: page 2 of
        // size 20 starts at offset 40 and reads at most 20 rows.
        if (pageable.isPaged()) {
            list.setFirstResult((int) pageable.getOffset());
            list.setMaxResults(pageable.getPageSize());
        }
        List<Tenant> content = list.getResultList().stream().map(TenantServiceImpl::toTenant)
                .collect(Collectors.toList());
        // The total comes from the count query, so it counts every match and not just this page.
        return new PageImpl<>(content, pageable, count.getSingleResult());
    }

    @Override
    public TenantInfo getTenantSummary(Long tenantId) {
        // Loading the metadb row first means an unknown id throws before the cluster is contacted.
        ObTenantEntity entity = tenantDaoManager.nullSafeGetTenant(tenantId);
        // The operator is built from the cluster's metadb id, while system variables and units are
        // requested by obTenantId.
        TenantOperator operator = systemObOperatorFactory.createObOperator(entity.getClusterId()).tenant();
        Map<String, String> variables = operator.getSysVariables(entity.getObTenantId());
        // LinkedHashMap keeps the zones in the order in which their first unit appears in the
        // operator's unit list.
        Map<String, TenantZone> zones = new LinkedHashMap<>();
        for (ObUnit unit : operator.listUnits(entity.getObTenantId())) {
            // A zone's replica type, resource pool and unit config come from the first unit seen
            // in that zone; later units only add their own Unit entry. Example: units u1 (pool p1)
            // and u2 (pool p2), both in z1, give z1 pool p1 and units [u1, u2].
            TenantZone zone = zones.computeIfAbsent(unit.getZone(), name -> TenantZone.builder()
                    .name(name)
                    .replicaType(unit.getReplicaType())
                    .resourcePool(ResourcePool.builder()
                            .id(unit.getResourcePoolId())
                            .name(unit.getResourcePoolName())
                            .unitCount(unit.getUnitCount())
                            .unitConfig(UnitConfig.builder()
                                    .name(unit.getUnitConfigName())
                                    .maxCpu(unit.getMaxCpu())
                                    .minCpu(unit.getMinCpu())
                                    .memorySize(unit.getMemorySize())
                                    .logDiskSize(unit.getLogDiskSize())
                                    .maxIops(unit.getMaxIops())
                                    .minIops(unit.getMinIops())
                                    .build())
                            .build())
                    .units(new ArrayList<>())
                    .build());
            zone.getUnits().add(Unit.builder()
                    .id(unit.getUnitId())
                    .serverIp(unit.getSvrIp())
                    .serverPort(unit.getSvrPort())
                    .zoneName(unit.getZone())
                    .status(unit.getStatus())
                    .build());
        }
        TenantInfo info = new TenantInfo();
        // The metadb fields come first, from the shared mapping; the charset, collation and
        // whitelist reported by the cluster are set on top.
        fill(info, entity);
        info.setCharset(variables.get(CHARSET_VARIABLE));
        info.setCollation(variables.get(COLLATION_VARIABLE));
        info.setWhitelist(variables.get(WHITELIST_VARIABLE));
        info.setZones(new ArrayList<>(zones.values()));
        return info;
    }

    @Override
    public long dateTimeToScn(Long tenantId, OffsetDateTime dateTime) {
        // Whole seconds scaled to nanoseconds, plus the nano part. toEpochSecond applies the
        // offset, so the same instant gives one value in any offset. Example:
        // 1970-01-01T00:00:01.5Z gives 1 * 1_000_000_000 + 500_000_000 = 1_500_000_000. The
        // product overflows long past about 9.2 × 10^9 seconds after the epoch.
        return dateTime.toEpochSecond() * 1_000_000_000L + dateTime.getNano();
    }

    /**
     * Static and package-visible, so it can serve as the method reference in the list and Optional
     * mappings above.
     */
    static Tenant toTenant(ObTenantEntity entity) {
        Tenant tenant = new Tenant();
        fill(tenant, entity);
        return tenant;
    }

    private static void fill(Tenant tenant, ObTenantEntity entity) {
        // When getObCluster returns null, the cluster-derived fields below are left unset.
        ObClusterEntity cluster = entity.getObCluster();
        tenant.setId(entity.getId());
        tenant.setObTenantId(entity.getObTenantId());
        tenant.setName(entity.getName());
        tenant.setMode(entity.getMode());
        tenant.setStatus(entity.getStatus());
        tenant.setRole(entity.getRole());
        tenant.setPrimaryZone(entity.getPrimaryZone());
        // Splits on commas or semicolons, trims each piece and drops empty pieces. Example: ' z1;
        // z2,,z3 ' becomes [z1, z2, z3], and a null or blank string becomes an empty list.
        tenant.setZoneList(StringUtils.isBlank(entity.getZoneListStr()) ? new ArrayList<>()
                : Arrays.stream(entity.getZoneListStr().split("[,;]")).map(String::trim).filter(s -> !s.isEmpty())
                        .collect(Collectors.toList()));
        tenant.setLocality(entity.getLocality());
        tenant.setLocked(entity.getLocked());
        tenant.setReadonly(Boolean.FALSE);
        tenant.setDescription(entity.getDescription());
        tenant.setCreateTime(entity.getCreateTime());
        tenant.setTags(new ArrayList<>());
        if (cluster != null) {
            tenant.setClusterId(cluster.getId());
            tenant.setClusterName(cluster.getName());
            tenant.setObClusterId(cluster.getObClusterId());
            tenant.setClusterType(cluster.getType());
            tenant.setClusterStatus(cluster.getStatus());
            tenant.setObVersion(cluster.getObVersion());
        }
    }
}
