/*
 * Holds the descriptive fields of one workload report (cluster identity, covered time window,
 * generation time, status, size, creator and scope) as a Lombok bean with accessors,
 * equals/hashCode, both constructors and a builder. Swagger annotations describe each field for
 * the API schema, and @NotNull marks the fields that Bean Validation rejects when null.
 */
package com.veldevel.ocp.perf.awr.model;

import com.veldevel.ocp.core.constant.performance.ReportStatus;
import com.veldevel.ocp.perf.awr.enums.ReportScope;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes fields in declaration order, so reordering fields changes its
 * parameter order for any positional callers.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class WorkloadReportDescription {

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

    @Schema(required = true, description = "报告名称")
    @NotNull
    private String name;

    @Schema(required = true, description = "报告的起始时间")
    @NotNull
    private OffsetDateTime beginReportTime;

    @Schema(required = true, description = "报告的结束时间")
    @NotNull
    private OffsetDateTime endReportTime;

    @Schema(required = true, description = "报告生成时间")
    @NotNull
    private OffsetDateTime generateTime;

    @Schema(required = true, description = "报告状态")
    @NotNull
    private ReportStatus status;

    @Schema(required = true, description = "报告大小")
    @NotNull
    private Long reportSize;

    @Schema(required = true, description = "操作人")
    @NotNull
    private String creator;

    @Schema(required = true, description = "关联的任务实例ID")
    private Long taskInstanceId;

    @Schema(required = true, description = "报告的范围")
    @NotNull
    private ReportScope scope;

}
