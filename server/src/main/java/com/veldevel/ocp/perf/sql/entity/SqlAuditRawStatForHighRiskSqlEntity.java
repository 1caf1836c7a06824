/*
 * Holds a SQL's executions and its maximum returned rows, affected rows and partition count within
 * a cluster, tenant and database; Lombok generates accessors, a builder and constructors.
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
public class SqlAuditRawStatForHighRiskSqlEntity {
    private Long obClusterId;
    private String clusterName;
    private Long obTenantId;
    private Long obDbId;
    private String sqlId;
    private Long executions;
    private Long maxReturnRows;
    private Long maxAffectedRows;
    private Long maxPartitionCount;
}
