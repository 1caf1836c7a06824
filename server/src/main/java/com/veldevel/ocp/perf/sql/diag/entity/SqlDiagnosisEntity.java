/*
 * Holds one SQL diagnosis record for a cluster, tenant and database: identity fields, execution
 * statistics, the diagnosis type and parameter, and interval time bounds. Jackson maps most fields
 * to capitalised JSON names, while a few internal fields are ignored. Lombok supplies accessors, a
 * builder and both constructors, and getSqlKey derives a grouping key from five identity fields.
 */
package com.veldevel.ocp.perf.sql.diag.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.model.SqlInfo;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SqlDiagnosisEntity {

    @JsonProperty("ObClusterId")
    private Long obClusterId;

    @JsonProperty("ClusterName")
    private String clusterName;

    @JsonProperty("ObTenantId")
    private Long obTenantId;

    @JsonProperty("TenantName")
    private String tenantName;

    @JsonProperty("ObServerId")
    private Long obServerId;

    @JsonProperty("ObDbId")
    private Long obDbId;

    @JsonProperty("DbName")
    private String dbName;

    @JsonProperty("UserName")
    private String userName;

    @JsonProperty("SqlId")
    private String sqlId;

    @JsonProperty("SqlTextShort")
    private String sqlTextShort;

    @JsonProperty("DiagType")
    private String diagType;

    @JsonProperty("DiagParam")
    private String diagParam;

    /**
     * Serialised as Executions rather than execs, so JSON callers must use that name.
     */
    @JsonProperty("Executions")
    private Long execs;

    @JsonProperty("CpuTimeUs")
    private Long cpuTimeUs;

    @JsonProperty("ElapsedTimeUs")
    private Long elapsedTimeUs;

    @JsonProperty("FirstExecuteTime")
    private Long firstExecuteTime;

    @JsonProperty("LastExecuteTime")
    private Long lastExecuteTime;

    @JsonProperty("PlanId")
    private Long planId;

    @JsonProperty("FirstLoadTime")
    private Long firstLoadTime;

    @JsonProperty("InnerSqlCount")
    private Long innerSqlCount;

    /**
     * Marked transient, so Lombok's generated equals and hashCode skip it and Java serialization
     * drops it.
     */
    private transient SqlAuditRawStatEntity sqlAuditRawStatEntity;

    @JsonProperty("SqlText")
    private String sqlText;

    @JsonProperty("BeginIntervalTime")
    private Long beginIntervalTime;

    @JsonProperty("EndIntervalTime")
    private Long endIntervalTime;

    @JsonProperty("CreateTime")
    private OffsetDateTime createTime;

    @JsonProperty("GetPlanTimeUs")
    private Long getPlanTimeUs;

    @JsonProperty("DbTimeUs")
    private Long dbTimeUs;

    /**
     * Excluded from JSON in both directions and kept apart from obClusterId, which is the field
     * that is serialised.
     */
    @JsonIgnore
    private Long clusterId;

    @JsonIgnore
    private Long tenantId;

    @JsonIgnore
    private SqlInfo sqlInfo;


    /**
     * Lombok's equals and hashCode cover all five fields, so two keys match only when cluster id,
     * cluster name, tenant id, database name and SQL id are all equal, with null matching null.
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class SqlKey {
        public Long obClusterId;
        public String clusterName;
        public Long obTenantId;
        public String dbName;
        public String sqlId;
    }


    /**
     * Builds a new key on each call from the current field values, so later setter calls do not
     * change keys taken earlier. As a public getter, default Jackson serialisation also writes it
     * as a sqlKey property.
     */
    public SqlKey getSqlKey(){
        return SqlKey.builder()
                .obClusterId(this.obClusterId)
                .clusterName(this.clusterName)
                .obTenantId(this.obTenantId)
                .dbName(this.dbName)
                .sqlId(this.sqlId)
                .build();
    }
}
