package com.veldevel.ocp.report.center.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One entry of a report target: a cluster (OB cluster, proxy cluster or binlog cluster by its own
 * id), optionally with tenants of that cluster, a host, or an arbitration service.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReportTargetInstance {

    private ReportTargetCluster cluster;
    private List<ReportTargetTenant> tenants;
    private ReportTargetHost host;
    private ReportTargetArbitration arbitration;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ReportTargetCluster {
        private Long clusterId;
        private String name;
        private Long obClusterId;
        private String version;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ReportTargetTenant {
        private Long tenantId;
        private Long obTenantId;
        private String name;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ReportTargetHost {
        private Long hostId;
        private String hostIp;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ReportTargetArbitration {
        private Long id;
        private String svrIp;
        private Integer svrPort;
    }
}
