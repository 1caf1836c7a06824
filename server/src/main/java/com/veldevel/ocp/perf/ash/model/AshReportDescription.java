/*
 * Holds the metadata describing one ASH report: its identity, owning cluster and tenant, time
 * window, creator, status and size, as a plain data object exposed through the API schema. Lombok
 * supplies accessors, a builder, and both an empty and an all-fields constructor, so callers can
 * assemble it field by field or have it bound from JSON.
 */
package com.veldevel.ocp.perf.ash.model;

import com.veldevel.ocp.core.constant.performance.ReportStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AshReportDescription {

    @Schema(required = true, description = "报告的唯一ID")
    @NotNull
    private Long id;
    @Schema(required = true, description = "集群名字")
    @NotNull
    private String clusterName;
    @Schema(required = true, description = "ob集群ID")
    @NotNull
    private Long obClusterId;
    @Schema(required = true, description = "ocp端记录的集群ID")
    @NotNull
    private Long clusterId;
    @Schema(required = true, description = "OCP端记录的租户id")
    @NotNull
    private Long tenantId;
    @Schema(required = true, description = "ob端记录的租户id")
    @NotNull
    private Long obTenantId;
    @Schema(description = "租户名")
    private String tenantName;
    @Schema(required = true, description = "报告名称")
    @NotNull
    private String name;
    /**
     * The begin and end times bound the window the report covers, and OffsetDateTime keeps each
     * instant's offset from UTC alongside it.
     */
    @Schema(required = true, description = "报告的起始时间")
    @NotNull
    private OffsetDateTime beginReportTime;
    @Schema(required = true, description = "报告的结束时间")
    @NotNull
    private OffsetDateTime endReportTime;
    @Schema(required = true, description = "报告生成时间")
    @NotNull
    private OffsetDateTime generateTime;
    @Schema(required = true, description = "操作人")
    @NotNull
    private String creator;
    @Schema(required = true, description = "关联的任务实例ID")
    private Long taskInstanceId;
    @Schema(required = true, description = "报告状态")
    @NotNull
    private ReportStatus status;
    @Schema(required = true, description = "报告大小")
    private Long reportSize;

}
