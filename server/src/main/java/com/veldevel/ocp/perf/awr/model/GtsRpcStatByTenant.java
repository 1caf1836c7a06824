/*
 * Per-tenant count of GTS-type packets, keyed by the OB-side tenant ID, with Lombok-generated
 * accessors, builder and constructors.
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
public class GtsRpcStatByTenant {

    @Schema(description = "OB端租户ID")
    private Long obTenantId;

    /**
     * Boxed Long, so it may be null when unset.
     */
    @Schema(description = "GTS类型包的个数")
    private Long count;

}
