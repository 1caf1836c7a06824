/*
 * Holds a snapshot-generation task's snapshot, cluster and task ids, diagnosis result status and
 * snapshot time window; Lombok supplies the builder, accessors, equals/hashCode and toString.
 */
package com.veldevel.ocp.perf.sql.diag.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Builder
@Data
@ToString
public class GenerateSnapshotTaskInfo {
    @Schema(required = true, description = "快照的唯一ID")
    Long snapshotId;

    @Schema(required = true, description = "cluster id")
    Long clusterId;

    /**
     * Optional in the schema, like both times; the builder leaves it null unless set.
     */
    @Schema(description = "task id")
    Long taskId;

    @Schema(required = true, description = "诊断结果状态")
    DiagnosisResultType result;

    @Schema(description = "快照起始时间")
    OffsetDateTime beginSnapshotTime;

    @Schema(description = "快照结束时间")
    OffsetDateTime endSnapshotTime;
}
