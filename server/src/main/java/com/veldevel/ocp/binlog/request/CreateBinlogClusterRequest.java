package com.veldevel.ocp.binlog.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Create a binlog cluster from an uploaded rpm on the given hosts, with its metadb in a tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateBinlogClusterRequest {

    private String name;

    /**
     * File name of the binlog rpm in the software package store.
     */
    private String rpmName;

    /**
     * Host ids.
     */
    private List<Long> servers;

    /**
     * Address and port clients use to reach the cluster (for example a load balancer).
     */
    private String address;

    private Integer port;

    private String installPath;

    private String runUser;

    private BinlogClusterMetadbConfig metadbConfig;

    private List<BinlogClusterStartupParameter> startupParameters;

    /**
     * Id of the precheck this creation follows, if any.
     */
    private String checkId;

    @Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
    public static class BinlogClusterMetadbConfig {

        private Long tenantId;

        private String username;

        private String database;

        private String address;

        private Integer port;

        private Boolean routedByCluster;
    }

    @Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
    public static class BinlogClusterStartupParameter {

        private String name;

        private String value;
    }
}
