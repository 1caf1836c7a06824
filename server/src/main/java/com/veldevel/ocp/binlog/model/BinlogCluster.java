/*
 * Lombok holder for a binlog cluster: identity, version, address and port, status, install and
 * binlog file paths, metadb connection info, resource tags, and creation and update times,
 * alongside its members.
 */
package com.veldevel.ocp.binlog.model;

import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.model.binlog.BinlogClusterMetadbInfo;
import com.veldevel.ocp.core.model.binlog.BinlogInstance;
import com.veldevel.ocp.obops.cluster.model.ResourceTag;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A binlog cluster as shown to users: servers, optional tenant binlog services (instances) and
 * resource stats.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BinlogCluster {

    private Long id;

    private String name;

    private String version;

    private String address;

    private Integer port;

    private BinlogClusterStatus status;

    private String installPath;

    private String binlogFilePath;

    private BinlogClusterMetadbInfo metadbInfo;

    private List<BinlogServer> servers;

    /**
     * This is com.veldevel.ocp.core.model.binlog.BinlogInstance, not the binlogsdk model of the
     * same simple name that BinlogInstanceSyncService reads from the operator.
     */
    private List<BinlogInstance> instances;

    private BinlogClusterResourceStats resourceStats;

    private List<ResourceTag> tags;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;
}
