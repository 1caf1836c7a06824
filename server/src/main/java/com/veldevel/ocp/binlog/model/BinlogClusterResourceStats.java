/*
 * CPU, memory and disk usage for one Binlog cluster, identified by its cluster ID.
 */
package com.veldevel.ocp.binlog.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * callSuper = true makes equals and hashCode compare the inherited resource fields as well as the
 * cluster ID.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Schema(description = "Binlog 集群资源统计")
public class BinlogClusterResourceStats extends BinlogResourceStats {

    /**
     * Binlog 集群 ID
     */
    private Long binlogClusterId;

}
