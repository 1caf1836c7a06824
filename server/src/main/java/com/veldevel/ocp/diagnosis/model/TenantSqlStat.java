/*
 * Holds one tenant's SQL counts in four categories (slow, anomaly, high-risk, new). Each count
 * starts at 0 through @Builder.Default, so a builder that sets only some categories leaves the
 * rest at zero, not null.
 */
package com.veldevel.ocp.diagnosis.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class TenantSqlStat {

    @Schema(description = "租户 ID")
    private Long tenantId;

    @Schema(description = "租户名")
    private String tenantName;

    @Builder.Default
    @Schema(description = "Slow SQL 数")
    private Long slowSqlCount = 0L;

    @Builder.Default
    @Schema(description = "可疑 SQL 数")
    private Long anomalySqlCount = 0L;

    @Builder.Default
    @Schema(description = "高危 SQL 数")
    private Long highRiskSqlCount = 0L;

    @Builder.Default
    @Schema(description = "新增 SQL 数")
    private Long newSqlCount = 0L;

}
