/*
 * Extends the shared stat fields with the cluster, tenant, server, database, user and SQL a row
 * belongs to; equals, hashCode and toString also cover the parent's fields.
 */
package com.veldevel.ocp.perf.sql.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Stats of one SQL of a tenant over a window, with its text.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SqlAuditStatSummary extends SqlAuditStatBase {
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    public Long tenantId;
    public String tenantName;
    public Long obServerId;
    public Long obDbId;
    public String dbName;
    public String userName;
    public String sqlId;
    public String sqlTextShort;
    public SqlInfo sqlInfo;

    /**
     * The same SQL in the same database of a tenant.
     */
    public SqlKey getSqlKey() {
        // The key leaves out server, database id and user, so rows of one SQL from different
        // servers or users share a key; the database is matched by name.
        return new SqlKey(obClusterId, clusterName, obTenantId, dbName, sqlId);
    }

    /**
     * Lombok equality over all five fields lets it serve as a map key when grouping summaries.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SqlKey {
        private Long obClusterId;
        private String clusterName;
        private Long obTenantId;
        private String dbName;
        private String sqlId;
    }
}
