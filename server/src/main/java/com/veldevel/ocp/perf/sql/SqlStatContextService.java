package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Maps between the platform's cluster/tenant records (metadb) and the ids the monitordb rows carry
 * (ob cluster id, cluster name, ob tenant id, ob db id).
 */
@Slf4j
@Service
public class SqlStatContextService {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    public SqlStatDataContext getContext(Long clusterId, Long tenantId, Long serverId) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenantByTenantId(clusterId, tenantId);
        return SqlStatDataContext.builder()
                .clusterId(cluster.getId())
                .clusterName(cluster.getName())
                .obClusterId(cluster.getObClusterId())
                .obVersion(cluster.getObVersion())
                .tenantId(tenant.getId())
                .tenantName(tenant.getName())
                .obTenantId(tenant.getObTenantId())
                .build();
    }

    /**
     * The metadb tenant a monitordb row belongs to, or null when the platform does not manage it.
     */
    public ObTenantEntity getObTenantEntity(Long obClusterId, String clusterName, Long obTenantId) {
        return clusterDaoManager.getByNameAndObClusterId(clusterName, obClusterId)
                .flatMap(cluster -> cluster.getTenants().stream().filter(t -> obTenantId.equals(t.getObTenantId()))
                        .findFirst())
                .orElse(null);
    }

    /**
     * Name of a database as recorded with the SQL texts collected from it; null when unknown.
     */
    public String getDatabaseName(Long obClusterId, String clusterName, Long obTenantId, Long obDbId) {
        List<String> names = monitorJdbcTemplate.queryForList(
                "SELECT db_name FROM ob_hist_sqltext WHERE ob_cluster_id = ? AND cluster_name = ? AND ob_tenant_id = ? "
                        + "AND ob_db_id = ? AND db_name IS NOT NULL LIMIT 1",
                String.class, obClusterId, clusterName, obTenantId, obDbId);
        return names.isEmpty() ? null : names.get(0);
    }
}
