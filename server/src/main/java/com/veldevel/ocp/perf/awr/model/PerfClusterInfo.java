/*
 * Holds a read-only snapshot of an OB cluster for performance reports: its identity, version,
 * type, server and tenant counts, and the span of its last compaction. Lombok generates accessors,
 * equals, hashCode, toString and a builder. The all-args constructor is declared explicitly
 * because @Builder needs one, and Lombok would not add it once the no-args constructor exists.
 */
package com.veldevel.ocp.perf.awr.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PerfClusterInfo {
    @Schema(example = "1", accessMode = Schema.AccessMode.READ_ONLY, description = "OB集群端保存的ID")
    private Long obClusterId;

    @Schema(example = "testCluster", accessMode = Schema.AccessMode.READ_ONLY, description = "OB集群名")
    private String clusterName;

    @Schema(example = "1323", accessMode = Schema.AccessMode.READ_ONLY, description = "快照ID")
    private Long snapshotId;

    /**
     * This end time is stored as a Long number, unlike the OffsetDateTime time fields in this
     * class, so nothing here fixes its unit or epoch.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "快照结束时间")
    private Long endIntervalTime;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "集群创建时间")
    private OffsetDateTime clusterCreateTime;

    @Schema(example = "2.2.30", accessMode = Schema.AccessMode.READ_ONLY, description = "OB版本号")
    private String obVersion;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "集群类型")
    private ObClusterType type;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "OB Server 数量")
    private Integer serverCount;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "租户数量")
    private Integer tenantCount;

    /**
     * This field and endCompactionTime together bound the most recent compaction; nothing here
     * requires either one to be set.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "最后一次合并的开始时间")
    private OffsetDateTime startCompactionTime;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "最后一次合并的结束时间")
    private OffsetDateTime endCompactionTime;
}
