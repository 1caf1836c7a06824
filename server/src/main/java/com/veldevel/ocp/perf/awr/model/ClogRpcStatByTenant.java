/*
 * Per-tenant request statistics held as a Lombok value object; every field is a nullable Long
 * wrapper, so an unset count reads as null, not zero.
 */
package com.veldevel.ocp.perf.awr.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ClogRpcStatByTenant {
    @Schema(description = "OB端租户ID")
    private Long obTenantId;

    @Schema(description = "请求次数")
    private Long getCount;

    @Schema(description = "成功执行次数")
    private Long successGetCount;

    @Schema(description = "请求处理耗时")
    private Long totalTimeUs;
}
