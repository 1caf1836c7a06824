/*
 * Lombok-built value holder with accessors, builder and constructors, carrying a report request's
 * time bounds, optional filters, server address and tenant identifiers.
 */
package com.veldevel.ocp.perf.awr.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObAshReport {

    private long startTime;
    private long endTime;
    private String sqlId;
    private String traceId;

    private String waitClass;
    /**
     * Builder-made instances get "HTML" unless reportType is set explicitly.
     */
    @Builder.Default
    private String reportType = "HTML";

    private String svrIp;
    private Integer svrPort;

    private Long tenantId;
    private Long obTenantId;

    private String mode;
}
