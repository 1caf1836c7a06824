/*
 * Holds one table's statistics, keyed by cluster, tenant and database. Lombok generates accessors,
 * a builder and both constructors, and Jackson maps each field to the capitalized JSON name in its
 * annotation.
 */
package com.veldevel.ocp.perf.sql.diag.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObTableStatisticsEntity {
    // 集群与租户信息
    @JsonProperty("ObClusterId")
    public Long obClusterId;
    @JsonProperty("ClusterName")
    public String clusterName;
    @JsonProperty("ObTenantId")
    public Long obTenantId;
    @JsonProperty("TenantName")
    public String tenantName;

    // 数据库信息
    @JsonProperty("ObDbId")
    public Long obDbId;
    @JsonProperty("DbName")
    public String dbName;

    // 表信息
    @JsonProperty("TableName")
    public String tableName;
    @JsonProperty("TableDop")
    public Long tableDop;
    @JsonProperty("TableSizeByte")
    public Long tableSizeByte;
    /**
     * Wrapper Long types leave a missing JSON value as null rather than zero.
     */
    @JsonProperty("TableRows")
    public Long tableRows;
}
