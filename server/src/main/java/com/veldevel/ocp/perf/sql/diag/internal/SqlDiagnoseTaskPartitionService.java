/*
 * Builds the work units for SQL diagnosis as pairs of a tenant and a server. Tenants come from the
 * tenant service. Servers are listed live through one cluster operator per cluster, so a tenant
 * yields one pair per server of its cluster. The server-free variant instead yields one pair per
 * tenant with a null server. A failed server lookup is logged, and that cluster contributes no
 * pairs rather than failing the whole call.
 */
package com.veldevel.ocp.perf.sql.diag.internal;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.perf.sql.diag.internal.config.SqlDiagnoseProperties;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class SqlDiagnoseTaskPartitionService {

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    @Autowired
    private SqlDiagnoseProperties properties;

    /**
     * Crosses tenants against the servers of their cluster, querying each running cluster once.
     * Example: a running cluster with three servers and two tenants yields six pairs. A tenant
     * whose cluster is not running, or whose server list failed or came back empty, yields none.
     */
    public List<Pair<Tenant, ObServer>> getTaskPartitions() {
        List<Pair<Tenant, ObServer>> result = new ArrayList<>();

        List<Tenant> tenants = tenantService.listAllTenant()
            .stream()
            .filter(tenant -> tenant.getClusterId() != null)
            .collect(Collectors.toList());

        // Collecting into a set means a cluster shared by many tenants is queried only once.
        Set<Long> clusterIds =
            tenants.stream().filter(tenant -> tenant.getClusterStatus().equals(ObClusterStatus.RUNNING))
                .map(Tenant::getClusterId).collect(Collectors.toSet());

        Map<Long, List<ObServer>> clusterInfoMap = new HashMap<>();

        clusterIds.forEach(clusterId -> {
            try {
                ClusterOperator clusterOperator = systemObOperatorFactory.createClusterOperator(clusterId);
                List<ObServer> obServers = clusterOperator.listServers();
                if (CollectionUtils.isNotEmpty(obServers)) {
                    clusterInfoMap.put(clusterId, obServers);
                }
            } catch (Exception e) {
                // Only the cluster id is logged, not the exception. The cluster is left out of the
                // map, so its tenants get no pairs.
                log.error("Can't get cluster info of {}", clusterId);
            }
        });

        tenants.forEach(
            tenant -> clusterInfoMap.computeIfPresent(tenant.getClusterId(), (id, servers) -> {
                servers.forEach(server -> result.add(new Pair<>(tenant, server)));
                return servers;
            }));

        return result;
    }

    /**
     * A tenant is kept only if its cluster is primary or standby diagnosis is enabled, its name is
     * not in the configured white list, its cluster is not being created, and its own status is
     * normal.
     */
    public List<Pair<Tenant, ObServer>> getTaskPartitionsIgnoreServer() {
        Set<String> tenantWhiteList = properties.getWhiteListOfTenant();
        return tenantService.listAllTenant()
            .stream()
            .filter(tenant -> tenant.getClusterId() != null)
            .filter(tenant -> tenant.getClusterType().isPrimary() || properties.isDiagnoseStandByCluster())
            .filter(tenant -> !tenantWhiteList.contains(tenant.getName()))
            .filter(tenant -> !ObClusterStatus.CREATING.equals(tenant.getClusterStatus()))
            .filter(tenant -> TenantStatus.NORMAL.equals(tenant.getStatus()))
            .map(tenant -> new Pair<Tenant, ObServer>(tenant, null))
            .collect(Collectors.toList());
    }

    /**
     * Unlike the all-cluster variant, this skips the running-status and empty-list checks. If
     * creating the operator or listing servers fails, the result is empty, because no pair is
     * added before both succeed.
     */
    public List<Pair<Tenant, ObServer>> getTaskPartitions(Long clusterId) {
        List<Pair<Tenant, ObServer>> result = new ArrayList<>();

        List<Tenant> tenants = tenantService.listTenantByClusterId(clusterId)
            .stream()
            .filter(tenant -> tenant.getClusterId() != null)
            .collect(Collectors.toList());

        try {
            ClusterOperator clusterOperator = systemObOperatorFactory.createClusterOperator(clusterId);
            List<ObServer> servers = clusterOperator.listServers();
            tenants.forEach(
                tenant -> servers.forEach(server -> result.add(new Pair<>(tenant, server))));
        } catch (Exception e) {
            log.error("Can't get cluster info of {}", clusterId);
        }
        return result;
    }
}
