/*
 * Model of one tenant's binlog service assembled for callers; the nested BinlogInstanceTenant says
 * which tenant it serves, nodes hold the per-instance details and obproxyClusters the linked
 * proxies.
 */
package com.veldevel.ocp.core.model.binlog;

import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The binlog service of one tenant: its cluster, tenant, instances (nodes) and linked obproxy
 * clusters. Not the same thing as the binlog service's own instance row (binlogsdk.model).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BinlogInstance {

    private Long id;

    private String name;

    private Long binlogClusterId;

    private String binlogClusterName;

    private String version;

    private TenantBinlogServiceStatus status;

    /**
     * Cluster and tenant this service belongs to, including the tenant's role.
     */
    private BinlogInstanceTenant tenant;

    private List<BinlogInstanceNode> nodes;

    private List<BinlogInstanceObproxyCluster> obproxyClusters;

    /**
     * Has a builder, unlike BinlogInstanceObproxyCluster, which offers only the no-argument and
     * all-argument constructors.
     */
    @Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
    public static class BinlogInstanceTenant {

        private Long clusterId;

        private String clusterName;

        private Long obClusterId;

        private ObClusterType clusterType;

        private Long tenantId;

        private String tenantName;

        private TenantRole tenantRole;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class BinlogInstanceObproxyCluster {

        private Long obproxyClusterId;

        private String obproxyClusterName;
    }
}
