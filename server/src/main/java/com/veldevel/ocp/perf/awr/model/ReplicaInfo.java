/*
 * Holds per-server replica figures for one tenant in one snapshot: replica count, leader count and
 * data size in bytes. Instances sort by snapshot, then server IP, then tenant, so a sorted list
 * groups each snapshot's servers together.
 */
package com.veldevel.ocp.perf.awr.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReplicaInfo implements Comparable<ReplicaInfo> {

    @Schema(description = "server机器IP")
    private String ip;

    @Schema(description = "OB端租户ID")
    private Long obTenantId;

    @Schema(example = "1323", accessMode = Schema.AccessMode.READ_ONLY, description = "快照ID")
    private Long snapshotId;

    @Schema(description = "数据分区个数")
    private Long replicaCount;

    @Schema(description = "leader分区个数")
    private Long leaderCount;

    @Schema(example = "1000", accessMode = Schema.AccessMode.READ_ONLY, description = "数据容量大小，单位为byte")
    private Long dataSize;

    @Override
    public int compareTo(ReplicaInfo o) {
        if (this.getSnapshotId() > o.getSnapshotId()) {
            return 1;
        }
        if (this.getSnapshotId() < o.getSnapshotId()) {
            return -1;
        }

        if (0 < this.getIp().compareTo(o.getIp())) {
            return 1;
        } else if (0 > this.getIp().compareTo(o.getIp())) {
            return -1;
        }

        return this.getObTenantId().compareTo(o.getObTenantId());
    }
}
