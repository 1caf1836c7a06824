/*
 * Holds partition access hit and miss counts for one tenant, described for the generated API
 * schema.
 */
package com.veldevel.ocp.perf.awr.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, a builder and both constructors; unset fields stay null.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PartitionHitStat {

    @Schema(description = "OB端记录的租户ID")
    private Long obTenantId;

    @Schema(description = "分区访问命中次数")
    private Long hitCount;

    @Schema(description = "分区访问未命中次数")
    private Long missCount;

}
