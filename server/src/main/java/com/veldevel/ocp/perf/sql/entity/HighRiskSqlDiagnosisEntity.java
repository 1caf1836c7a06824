/*
 * Holds one risk finding for a SQL in a cluster, tenant and database: its text, a risk type
 * string, a diagnosis string and a collect time; Lombok generates the rest.
 */
package com.veldevel.ocp.perf.sql.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HighRiskSqlDiagnosisEntity {
    private Long obClusterId;
    private String clusterName;
    private Long obTenantId;
    private Long obDbId;
    private String dbName;
    private String sqlId;
    private String sqlText;
    private String riskType;
    private String diagnosis;
    private Long collectTime;
}
