/*
 * Holds one cluster's recorded state for a snapshot id, with Lombok generating accessors, equals,
 * hashCode, toString, a builder and no-arg and all-args constructors.
 */
package com.veldevel.ocp.perf.awr.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObHistClusterEntity {

    /**
     * The order of these fields sets the parameter order of the all-args constructor, so
     * reordering them breaks positional callers.
     */
    private Long clusterId;
    private Long obClusterId;
    private String clusterName;
    private Long snapshotId;
    private OffsetDateTime clusterCreateTime;
    private String obVersion;
    private ObClusterType type;
    private Integer serverCount;
    private Integer tenantCount;
    private OffsetDateTime startCompactionTime;
    private OffsetDateTime endCompactionTime;
    private Long endIntervalTime;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
}
