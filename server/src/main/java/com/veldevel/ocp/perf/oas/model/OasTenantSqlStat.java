/*
 * Slow, anomaly, high-risk and new SQL counts of one tenant, identified by tenant ID and name. It
 * is a Lombok data class with a builder and both constructors.
 */
package com.veldevel.ocp.perf.oas.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OasTenantSqlStat {
    private Long tenantId;
    private String tenantName;
    private Long slowSqlCount;
    private Long anomalySqlCount;
    private Long highRiskSqlCount;
    private Long newSqlCount;
}
