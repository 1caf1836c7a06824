/*
 * Key of one SQL statement that matches cluster name and SQL ID without regard to case and the
 * three IDs by value, with a hashCode kept in step so the key works in hash sets and maps.
 * getTenantKey drops the database and SQL ID so statements can be grouped by tenant.
 */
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
        // Case is folded per code point with upper then lower, the same pair of steps
        // equalsIgnoreCase applies, so "ABC" and "abc" hash alike just as they compare equal.
        return Objects.hash(obClusterId, foldCase(clusterName), obTenantId, obDbId, foldCase(sqlId));
    }

    private static String foldCase(String s) {
        return s == null ? null : s.codePoints().map(c -> Character.toLowerCase(Character.toUpperCase(c)))
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
    }

    private static boolean equalsIgnoreCaseOrNull(String a, String b) {
        // A null field equals only another null; otherwise equalsIgnoreCase decides, and it is
        // false for a null argument.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    @Override
    public boolean equals(Object o) {
        if (null == o) {
            return false;
        }

        if (!(o instanceof SqlEntity)) {
            return false;
        }

        // Null fields are equal only to null fields.
        SqlEntity other = (SqlEntity) o;

        // The cluster name and SQL ID are compared ignoring case. The IDs are compared by value.
        return equalsIgnoreCaseOrNull(other.clusterName, this.clusterName) && Objects.equals(other.obClusterId, this.obClusterId) &&
                equalsIgnoreCaseOrNull(other.sqlId, this.sqlId) && Objects.equals(other.obDbId, this.obDbId) &&
                Objects.equals(other.obTenantId, this.obTenantId);
    }

    /**
     * The key carries only cluster ID, cluster name and tenant ID, so every statement of one
     * tenant yields an equal key; its generated equals compares the name with case, unlike this
     * class.
     */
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
