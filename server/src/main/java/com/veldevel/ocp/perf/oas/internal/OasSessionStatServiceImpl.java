/*
 * Builds per-tenant session and deadlock counts for one cluster, limited to tenants that pass the
 * TENANT:READ check. getTenantSessionStat checks the cluster status, pulls session counts for the
 * whole cluster, and gathers a deadlock counter per tenant through getTenantDeadLocks. It then
 * joins both by ob tenant id in map. Clusters that cannot be connected or are unavailable yield an
 * empty list without being queried.
 */
package com.veldevel.ocp.perf.oas.internal;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.DeadLockService;
import com.veldevel.ocp.obops.tenant.TenantSessionService;
import com.veldevel.ocp.obops.tenant.model.TenantSessionCount;
import com.veldevel.ocp.obops.tenant.model.deadlock.DeadLock;
import com.veldevel.ocp.perf.oas.OasSessionStatService;
import com.veldevel.ocp.perf.oas.entity.TenantStatCounter;
import com.veldevel.ocp.perf.oas.model.OasTenantSessionStat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class OasSessionStatServiceImpl implements OasSessionStatService {

    @Autowired
    private DeadLockService deadLockService;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private TenantSessionService tenantSessionService;

    @Autowired
    private ResourceFilterHelper resourceFilterHelper;

    /**
     * Defaults to "private" through both the placeholder default and the initializer; only a
     * case-insensitive "oas" changes how deadlocks are collected.
     */
    @Value("${ocp.env:private}")
    private String env = "private";

    private static final String OAS = "oas";


    @Override
    public List<OasTenantSessionStat> getTenantSessionStat(Long clusterId) {

        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        return getTenantSessionStat(cluster);
    }

    @Override
    public List<OasTenantSessionStat> getTenantSessionStat(ObClusterEntity cluster) {
        // A null cluster fails with OB_CLUSTER_ID_NOT_FOUND.
        ExceptionUtils.require(cluster != null, ErrorCodes.OB_CLUSTER_ID_NOT_FOUND);

        ObClusterStatus status = cluster.getStatus();
        if (!status.canBeConnected() || status.isUnavailable()) {
            log.info("Status:{} of Cluster {} is abnormal, skip getTenantSessionStat",
                    cluster.getStatus(), cluster);
            return Collections.emptyList();
        }

        log.info("begin to get session of {}", cluster.getName());
        // Collectors.toMap throws IllegalStateException if two session counts share an ob tenant
        // id.
        Map<Long, TenantSessionCount> tenantSessionCountMap =
                tenantSessionService.countSession(cluster).stream()
                        .collect(Collectors.toMap(TenantSessionCount::getObTenantId, e -> e));


        log.info("begin to get deadlock of {}", cluster.getName());

        // Keyed by ob tenant id, with one counter per tenant that passes the same TENANT:READ
        // filter.
        Map<Long, TenantStatCounter> tenantDeadLockMap = getTenantDeadLocks(cluster).stream()
                .collect(Collectors.toMap(TenantStatCounter::getObTenantId, e -> e));


        List<OasTenantSessionStat> result = new ArrayList<>();
        List<ObTenantEntity> tenantEntities = cluster.getTenants();
        // One stat is produced for each tenant that passes the TENANT:READ check, in the order the
        // filter returns them.
        tenantEntities = resourceFilterHelper.getAccessibleResources("TENANT:READ", tenantEntities,
                ObTenantEntity::getId);

        tenantEntities.forEach(t -> {
            // In the oas environment the sys tenant has no deadlock counter, so its lookup returns
            // null and map reports 0 deadlocks.
            OasTenantSessionStat stat = map(tenantSessionCountMap.get(t.getObTenantId()),
                    tenantDeadLockMap.get(t.getObTenantId()));
            result.add(stat);
        });

        log.info("finish fetching tenant session data of {}", cluster.getName());
        return result;
    }

    /**
     * Returns one counter per accessible tenant holding the number of listed deadlocks; the sys
     * tenant is excluded in the oas environment.
     */
    private List<TenantStatCounter> getTenantDeadLocks(ObClusterEntity cluster) {
        List<TenantStatCounter> result = new ArrayList<>();
        List<ObTenantEntity> tenants = cluster.getTenants();
        // the sys tenant is skipped in the oas environment
        if (OAS.equalsIgnoreCase(this.env)) {
            tenants = tenants.stream()
                .filter(t -> !"sys".equalsIgnoreCase(t.getName()))
                .collect(Collectors.toList());
        }
        tenants = resourceFilterHelper.getAccessibleResources("TENANT:READ", tenants,
                ObTenantEntity::getId);
        tenants.forEach(t -> {
            try {
                List<DeadLock> deadLocks = deadLockService.listDeadlocks(cluster, t);
                TenantStatCounter counter =
                        TenantStatCounter.builder().obTenantId(t.getObTenantId())
                                .clusterName(cluster.getName())
                                .count((long) deadLocks.size())
                                .obClusterId(cluster.getObClusterId()).build();
                result.add(counter);
            } catch (Exception e) {
                // Exception should not affect the whole session stat data fetching
                log.error("Failed to get tenant dead locks for cluster: {}", cluster.getName(), e);
                // A failed lookup is recorded as zero deadlocks, so the tenant still has an entry
                // in the deadlock map.
                TenantStatCounter counter =
                        TenantStatCounter.builder().obTenantId(t.getObTenantId())
                            .clusterName(cluster.getName())
                            .count(0L)
                            .obClusterId(cluster.getObClusterId()).build();
                result.add(counter);
            }
        });
        return result;
    }

    /**
     * Tenant id, name and both session counts come from the session count; a missing deadlock
     * counter becomes 0.
     */
    private OasTenantSessionStat map(TenantSessionCount count,
            TenantStatCounter deadLock) {
        return OasTenantSessionStat.builder()
                .tenantId(count.getTenantId())
                .tenantName(count.getTenantName())
                .sessionCount(count.getSessionCount())
                .activeSessionCount(count.getActiveSessionCount())
                .deadLockCount(deadLock != null ? deadLock.getCount() : 0L)
                .build();
    }
}
