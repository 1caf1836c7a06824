package com.veldevel.ocp.diagnosis.entity;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Identifies one SQL statement by cluster, tenant, database and SQL ID.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class SqlEntity {
    Long obClusterId;
    String clusterName;
    Long obTenantId;
    Long obDbId;
    String sqlId;

    @Override
    public int hashCode() {
        return Objects.hash(obClusterId, clusterName, obTenantId, obDbId, sqlId);
    }

    @Override
    public boolean equals(Object o) {
        if (null == o) {
            return false;
        }

        if (!(o instanceof SqlEntity)) {
            return false;
        }

        // Every field of the other entity must be non-null, or the comparison throws.
        SqlEntity other = (SqlEntity) o;

        // The cluster name and SQL ID are compared ignoring case. The IDs are compared by value.
        return other.clusterName.equalsIgnoreCase(this.clusterName) && other.obClusterId.equals(this.obClusterId) &&
                other.sqlId.equalsIgnoreCase(this.sqlId) && other.obDbId.equals(this.obDbId) &&
                other.obTenantId.equals(this.obTenantId);
    }

    public SqlEntity.TenantKey getTenantKey() {
        return TenantKey.builder().obClusterId(obClusterId).obTenantId(obTenantId).clusterName(clusterName).build();
    }

    @Data
    @Builder
    public static class TenantKey {
        public Long obClusterId;
        public String clusterName;
        private Long obTenantId;
    }
}
