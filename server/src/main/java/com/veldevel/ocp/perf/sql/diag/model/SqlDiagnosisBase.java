/*
 * Holds the per-SQL location and statistics fields that a diagnosis result shares: cluster,
 * tenant, database and user identity, execution counts and timings, the SQL ID and its risk level,
 * with Lombok generating accessors, equals, hashCode and toString.
 */
package com.veldevel.ocp.perf.sql.diag.model;

import com.veldevel.ocp.perf.sql.diag.enums.SqlRiskLevel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PROTECTED)
public class SqlDiagnosisBase {

    @Schema(description = "集群ID")
    Long clusterId;

    @Schema(description = "集群名")
    String clusterName;

    @Schema(description = "租户名")
    String tenantName;

    @Schema(description = "租户ID")
    Long tenantId;

    @Schema(description = "数据库名")
    String dbName;

    @Schema(description = "数据库Id")
    Long obDbId;

    @Schema(description = "数据库用户名")
    String userName;

    @Schema(description = "执行次数")
    Long executions;

    @Schema(description = "平均CPU时间 单位：毫秒")
    Double avgCpuTime;

    @Schema(description = "平均响应时间 单位：毫秒")
    Double avgElapsedTime;

    @Schema(description = "总响应时间 单位：毫秒")
    Double sumElapsedTime;

    Double avgDbTime;

    Double sumDbTime;

    @Schema(description = "最后一次执行的时间")
    OffsetDateTime lastExecutedTime;

    @Schema(description = "Sql Id")
    String sqlId;

    @Schema(description = "SQL风险级别，命中多条规则时，为最高的风险级别")
    SqlRiskLevel riskLevel;

    @Schema(description = "平均生成计划时间")
    private Double avgGetPlanTime;

}
