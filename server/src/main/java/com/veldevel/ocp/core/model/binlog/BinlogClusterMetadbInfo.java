package com.veldevel.ocp.core.model.binlog;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where a binlog cluster keeps its metadb: a database in a MySQL-mode tenant of a managed cluster.
 * Stored as JSON on the binlog cluster row.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BinlogClusterMetadbInfo {

    private Long tenantId;

    private String tenantName;

    private Long clusterId;

    private String clusterName;

    private Long obClusterId;

    private ObClusterType clusterType;

    private String obVersion;

    private String address;

    private Integer port;

    private String database;

    private String username;

    /**
     * user@tenant or user@tenant#cluster.
     */
    private String fullUserName;
}
