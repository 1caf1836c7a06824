/*
 * Holds one tenant's memory statistics for a single allocation context, pairing a start-point
 * snapshot with an end-point snapshot and the peak and low values between them. Lombok generates
 * the accessors, equals/hashCode, a builder and both constructors, and Swagger reads the field
 * descriptions.
 */
package com.veldevel.ocp.perf.awr.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MemoryStat {

    @Schema(description = "OB端记录的租户ID")
    private Long obTenantId;
    @Schema(description = "分配内存的主体标识")
    private String context;

    /**
     * Every field is a boxed Long, so values not set through the builder or setters stay null
     * rather than zero.
     */
    @Schema(description = "起始点持有的内存单元个数")
    private Long itemCountOfStart;
    @Schema(description = "结束点持有的内存单元个数")
    private Long itemCountOfEnd;

    @Schema(description = "起始点上申请内存的平均大小")
    private Long avgSizeByteOfStart;
    @Schema(description = "结束点上申请内存的平均大小")
    private Long avgSizeByteOfEnd;

    @Schema(description = "起始点使用的内存总大小")
    private Long usedByteOfStart;
    @Schema(description = "结束点上使用的内存总大小")
    private Long usedByteOfEnd;

    /**
     * Each extreme is paired with the time at which it occurred.
     */
    @Schema(description = "最大使用内存总大小")
    private Long maxUsedByte;
    @Schema(description = "最大使用内存发生的时间")
    private Long timeOfMaxUsed;

    @Schema(description = "最小使用内存总大小")
    private Long minUsedByte;
    @Schema(description = "最小使用内存发生的时间")
    private Long timeOfMinUsed;

}
