/*
 * Carries the outcome of one diagnosis task for a cluster and tenant over a snapshot range,
 * together with the workload report and the slow, top and suspicious SQL lists. Lombok generates
 * accessors, equals/hashCode, toString, a builder and both constructors.
 */
package com.veldevel.ocp.perf.awr.model;

import com.veldevel.ocp.perf.sql.diag.model.DiagnosisResultType;
import com.veldevel.ocp.perf.sql.diag.model.SqlDiagnosisAggregation;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DiagnosisResult {

    @Schema(required = true, description = "诊断集群id")
    Long clusterId;

    @Schema(required = true, description = "诊断租户id")
    Long tenantId;

    @Schema(required = true, description = "诊断任务ID")
    Long taskId;

    /**
     * The start and end snapshot IDs bound the range the diagnosis covers, and the schema marks
     * both as required.
     */
    @Schema(required = true, description = "起始快照ID")
    Long startSnapshotId;

    @Schema(required = true, description = "结束快照ID")
    Long endSnapshotId;

    @Schema(required = true, description = "诊断结果状态")
    DiagnosisResultType result;

    /**
     * Unlike the identifying fields above, this and the lists below are optional in the schema, so
     * they may be left null.
     */
    @Schema(description = "性能报告内容")
    WorkloadReport workloadReport;

    @Schema(description = "slow sql的结果")
    List<SqlAuditStatSummary> slowSqlList;

    @Schema(description = "top sql的结果")
    List<SqlAuditStatSummary> topSqlList;

    @Schema(description = "可疑 SQL")
    List<SqlDiagnosisAggregation> sqlDiagnosisList;
}
