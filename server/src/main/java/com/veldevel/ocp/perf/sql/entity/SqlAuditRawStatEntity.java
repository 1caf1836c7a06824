/*
 * Holds one raw SQL audit statistics row, mapped from JSON by the property names on each field,
 * with its time bounds in microseconds. The time window is cached as an Interval built on demand
 * and cleared by the setters. Two grouping keys are derived from the identity fields: one per user
 * and one shared across users.
 */
package com.veldevel.ocp.perf.sql.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldevel.ocp.common.time.Interval;

import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@ToString
@EqualsAndHashCode(callSuper = true)
public class SqlAuditRawStatEntity extends SqlAuditStatBaseEntity {

    @JsonProperty("Level")
    public Integer level;

    @JsonProperty("StartTimeUs")
    public Long startTimeUs;

    @JsonProperty("EndTimeUs")
    public Long endTimeUs;

    /**
     * Clearing the cached interval makes the next safeGetInterval call rebuild it from the new
     * bound. Without this it would keep returning the old window.
     */
    @JsonProperty("StartTimeUs")
    public void setStartTimeUs(Long startTimeUs) {
        this.startTimeUs = startTimeUs;
        this.interval = null;
    }

    @JsonProperty("EndTimeUs")
    public void setEndTimeUs(Long endTimeUs) {
        this.endTimeUs = endTimeUs;
        this.interval = null;
    }

    @JsonProperty("ObClusterId")
    public Long obClusterId;

    @JsonProperty("ClusterName")
    public String clusterName;

    @JsonProperty("ObTenantId")
    public Long obTenantId;

    @JsonProperty("ObServerId")
    public Long obServerId;

    @JsonProperty("ObDbId")
    public Long obDbId;

    @JsonProperty("ObUserId")
    public Long obUserId;

    @JsonProperty("SqlId")
    public String sqlId;

    /**
     * Kept out of persistence and equality because it is derived from the start and end times,
     * which equality already compares. It is volatile so a value written by one thread is visible
     * to others.
     */
    @Transient
    @EqualsAndHashCode.Exclude
    private volatile Interval interval;

    private SqlAuditKey key;

    /**
     * Lazily builds the interval from the start and end timestamps (microseconds).
     */
    public Interval safeGetInterval() {
        // The interval is built on the first call and reused until a setter resets it to null.
        if (interval == null) {
            interval = Interval.ofEpochMicro(startTimeUs, endTimeUs);
        }
        return interval;
    }

    /**
     * A new key is built on every call from the current cluster, tenant, database, user and SQL
     * ids.
     */
    public SqlAuditKey getSqlAuditKey() {
        return SqlAuditKey.builder()
                .obClusterId(obClusterId).clusterName(clusterName)
                .obTenantId(obTenantId).obDbId(obDbId).obUserId(obUserId)
                .sqlId(sqlId).build();
    }

    /**
     * The user id is left out, so the same SQL from different users of one database maps to equal
     * keys.
     */
    public UniqueSqlKey getUniqueSqlKey() {
        return UniqueSqlKey.builder()
                .obClusterId(obClusterId).clusterName(clusterName)
                .obTenantId(obTenantId).obDbId(obDbId).sqlId(sqlId).build();
    }

    public static SqlAuditRawStatEntityBuilder builder() {
        return new SqlAuditRawStatEntityBuilder();
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class SqlAuditKey {
        public Long obClusterId;
        public String clusterName;
        public Long obTenantId;
        public Long obDbId;
        public Long obUserId;
        public String sqlId;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class UniqueSqlKey {
        public Long obClusterId;
        public String clusterName;
        public Long obTenantId;
        public Long obDbId;
        public Long obUserId;
        public String sqlId;
    }

}
