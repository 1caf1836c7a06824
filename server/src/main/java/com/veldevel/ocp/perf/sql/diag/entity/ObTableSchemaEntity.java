/*
 * Carries a table's schema within a cluster, tenant and database: its CREATE TABLE text, a
 * TableDop value, and lists of column, index and partition models. Lombok supplies a builder and
 * both constructors, and each @JsonProperty sets a capitalized JSON key, such as ClusterName for
 * clusterName.
 */
package com.veldevel.ocp.perf.sql.diag.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldevel.ocp.obsdk.operator.resource.model.ObIndex;
import com.veldevel.ocp.obsdk.operator.resource.model.ObPartition;
import com.veldevel.ocp.obsdk.operator.sql.model.ObColumn;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ObTableSchemaEntity {
    @JsonProperty("ObClusterId")
    public Long obClusterId;
    @JsonProperty("ClusterName")
    public String clusterName;
    @JsonProperty("ObTenantId")
    public Long obTenantId;
    @JsonProperty("TenantName")
    public String tenantName;
    @JsonProperty("ObDbId")
    public Long obDbId;
    @JsonProperty("DbName")
    public String dbName;
    @JsonProperty("TableName")
    public String tableName;
    @JsonProperty("TableDop")
    public Long tableDop;
    @JsonProperty("CreateTableStr")
    public String createTableStr;
    /**
     * These lists stay null when an instance comes from the no-arg constructor or from a builder
     * that never sets them.
     */
    @JsonProperty("ColumnList")
    public List<ObColumn> columnList;
    @JsonProperty("IndexList")
    public List<ObIndex> indexList;
    @JsonProperty("PartitionList")
    public List<ObPartition> partitionList;
}
