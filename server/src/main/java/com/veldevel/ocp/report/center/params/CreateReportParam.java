/*
 * Carries the request data for creating a report, with Lombok generating accessors, a builder and
 * both constructors, and Jakarta Validation constraints that take effect wherever the object is
 * validated.
 */
package com.veldevel.ocp.report.center.params;

import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportType;
import com.veldevel.ocp.report.center.model.ReportTarget;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Schema(description = "创建报告参数")
public class CreateReportParam {

    @NotEmpty
    private String reportName;
    @NotNull
    private ReportType reportType;
    @NotNull
    private List<ReportTarget> reportTargets;
    /**
     * The field list and remark carry no constraints and may be null.
     */
    private List<String> fields;
    private String remark;
}
