/*
 * Header section of an ASH report: the cluster name, the OB version, the tenant name, the report's
 * start and end time, the number of samples, the average active sessions and the tenant's resource
 * configuration. The Schema annotations give each field's description for the generated API docs.
 */
package com.veldevel.ocp.perf.ash.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BasicInformation {
    @Schema(description = "集群名字")
    private String clusterName;
    @Schema(description = "OB版本")
    private String obVersion;
    @Schema(description = "租户名")
    private String tenantName;
    @Schema(description = "报告的起始时间")
    private OffsetDateTime beginReportTime;
    @Schema(description = "报告的结束时间")
    private OffsetDateTime endReportTime;
    @Schema(description = "采样数")
    private Long sampleCount;
    @Schema(description = "平均活跃会话数")
    private Double avgActiveSession;
    @Schema(description = "租户资源配置")
    private TenantResourceConfig tenantResourceConfig;
}
