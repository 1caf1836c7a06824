/*
 * Lombok data row giving, per cluster, tenant and label, how many SQLs carry that label and their
 * execution count.
 */
package com.veldevel.ocp.perf.sql.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NewSqlLabelStat {
    private Long obClusterId;
    private String clusterName;
    private Long obTenantId;
    private String label;
    private Long sqlCount;
    private Long executions;
}
