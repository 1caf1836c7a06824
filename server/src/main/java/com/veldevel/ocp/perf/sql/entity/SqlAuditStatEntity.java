/*
 * Maps one row of the ob_hist_sql_audit_stat table to a JPA entity that also reads and writes JSON
 * under PascalCase property names. Rows are identified by a seven-part composite key declared
 * through the nested Key class. An entity can be made three ways. JPA or Jackson use the no-arg
 * constructor and setters, from() copies a raw stat row, and the chained builder's build() feeds
 * the all-args constructor. The entity's equals and hashCode cover every field, key and non-key,
 * while Key compares only the seven identity fields.
 */
package com.veldevel.ocp.perf.sql.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

@Entity
@IdClass(SqlAuditStatEntity.Key.class)
@Table(name = "ob_hist_sql_audit_stat")
public class SqlAuditStatEntity extends SqlAuditStatBaseEntity {

    /**
     * Cluster id and cluster name are plain columns, not key parts, so two rows that differ only
     * in cluster count as the same identity for JPA.
     */
    @JsonProperty("ObClusterId")
    @Column(name = "ob_cluster_id")
    public Long obClusterId;

    @JsonProperty("ClusterName")
    @Column(name = "cluster_name")
    public String clusterName;

    @Id
    @Column(name = "snapshot_id")
    @JsonProperty("SnapshotId")
    public String snapshotId;

    /**
     * The ids are boxed Longs, so a missing value stays null rather than 0. Equality treats null
     * and 0L as different values.
     */
    @Id
    @Column(name = "ob_tenant_id")
    @JsonProperty("ObTenantId")
    public Long obTenantId;

    @Id
    @Column(name = "ob_server_id")
    @JsonProperty("ObServerId")
    public Long obServerId;

    @Id
    @Column(name = "ob_db_id")
    @JsonProperty("ObDbId")
    public Long obDbId;

    /**
     * sqlId is a String key part compared with String.equals, so ids that differ only in letter
     * case or whitespace form distinct keys.
     */
    @Id
    @Column(name = "sql_id")
    @JsonProperty("SqlId")
    public String sqlId;

    /**
     * The column is begin_interval_time, but the field is startTimeUs. JPQL queries use the field
     * name, and native SQL uses the column name.
     */
    @Id
    @Column(name = "begin_interval_time")
    @JsonProperty("StartTimeUs")
    public Long startTimeUs;

    /**
     * The same naming split applies here: the column end_interval_time maps to the field
     * endTimeUs.
     */
    @Id
    @Column(name = "end_interval_time")
    @JsonProperty("EndTimeUs")
    public Long endTimeUs;

    /**
     * Unlike the interval bounds, these two timestamps are not key parts. Updating them on a
     * loaded entity changes the row's data rather than its identity.
     */
    @Column(name = "first_present_time")
    @JsonProperty("FirstPresentTimeUs")
    public Long firstPresentTimeUs;

    @Column(name = "last_present_time")
    @JsonProperty("LastPresentTimeUs")
    public Long lastPresentTimeUs;

    /**
     * maxAffectedRows, maxUserIoWaitTimeUs and maxDiskReads have getters and setters that override
     * base-class methods. Code holding a SqlAuditStatBaseEntity therefore reads and writes these
     * fields, while maxNetWaitTimeUs has no such override.
     */
    @Column(name = "max_affected_rows")
    @JsonProperty("MaxAffectedRows")
    public Long maxAffectedRows;

    @Column(name = "max_net_wait_time")
    @JsonProperty("MaxNetWaitTimeUs")
    public Long maxNetWaitTimeUs;

    @JsonProperty("MaxUserIoWaitTimeUs")
    @Column(name = "max_user_io_wait_time")
    public Long maxUserIoWaitTimeUs;

    @JsonProperty("MaxDiskReads")
    @Column(name = "max_disk_reads")
    public Long maxDiskReads;

    @Column(name = "logical_reads")
    @JsonProperty("LogicalReads")
    public Long logicalReads;

    @Column(name = "max_logical_reads")
    @JsonProperty("MaxLogicalReads")
    public Long maxLogicalReads;

    /**
     * Snapshot-shaped copy of a raw stat row: ids, window and counters.
     */
    public static SqlAuditStatEntity from(SqlAuditRawStatEntity raw) {
        // A fresh entity starts with every field of this class null, so any property the copy
        // below does not reach stays null.
        SqlAuditStatEntity entity = new SqlAuditStatEntity();
        // Spring's BeanUtils.copyProperties matches properties by name, reading each one from raw
        // through its getter and writing it through this class's setter. A property with no
        // counterpart on either side, or whose types are not assignable, is skipped silently
        // rather than failing. A null raw makes the call throw IllegalArgumentException before
        // anything is copied.
        org.springframework.beans.BeanUtils.copyProperties(raw, entity);
        return entity;
    }

    /**
     * The builder's constructor is package-private, so code outside this package obtains a builder
     * here. Any field left unset is null in the built entity.
     */
    public static SqlAuditStatEntityBuilder builder() {
        return new SqlAuditStatEntityBuilder();
    }

    /**
     * The fields are also public, so callers can bypass these getters. equals, hashCode and
     * toString go through the getters, so a subclass that overrides a getter changes what those
     * methods see.
     */
    public Long getObClusterId() {
        return obClusterId;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public Long getObTenantId() {
        return obTenantId;
    }

    public Long getObServerId() {
        return obServerId;
    }

    public Long getObDbId() {
        return obDbId;
    }

    public String getSqlId() {
        return sqlId;
    }

    @Override
    public Long getStartTimeUs() {
        return startTimeUs;
    }

    @Override
    public Long getEndTimeUs() {
        return endTimeUs;
    }

    public Long getFirstPresentTimeUs() {
        return firstPresentTimeUs;
    }

    public Long getLastPresentTimeUs() {
        return lastPresentTimeUs;
    }

    @Override
    public Long getMaxAffectedRows() {
        return maxAffectedRows;
    }

    public Long getMaxNetWaitTimeUs() {
        return maxNetWaitTimeUs;
    }

    @Override
    public Long getMaxUserIoWaitTimeUs() {
        return maxUserIoWaitTimeUs;
    }

    @Override
    public Long getMaxDiskReads() {
        return maxDiskReads;
    }

    public Long getLogicalReads() {
        return logicalReads;
    }

    public Long getMaxLogicalReads() {
        return maxLogicalReads;
    }

    /**
     * Each setter carries the same JSON name as its field. When deserializing, Jackson writes a
     * value such as ObClusterId through this setter rather than straight into the field.
     */
    @JsonProperty("ObClusterId")
    public void setObClusterId(Long obClusterId) {
        this.obClusterId = obClusterId;
    }

    @JsonProperty("ClusterName")
    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    @JsonProperty("SnapshotId")
    public void setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
    }

    @JsonProperty("ObTenantId")
    public void setObTenantId(Long obTenantId) {
        this.obTenantId = obTenantId;
    }

    @JsonProperty("ObServerId")
    public void setObServerId(Long obServerId) {
        this.obServerId = obServerId;
    }

    @JsonProperty("ObDbId")
    public void setObDbId(Long obDbId) {
        this.obDbId = obDbId;
    }

    @JsonProperty("SqlId")
    public void setSqlId(String sqlId) {
        this.sqlId = sqlId;
    }

    /**
     * startTimeUs feeds hashCode, so setting it changes the entity's hash. Set it before placing
     * the instance in a hash-based collection.
     */
    @JsonProperty("StartTimeUs")
    public void setStartTimeUs(Long startTimeUs) {
        this.startTimeUs = startTimeUs;
    }

    @JsonProperty("EndTimeUs")
    public void setEndTimeUs(Long endTimeUs) {
        this.endTimeUs = endTimeUs;
    }

    @JsonProperty("FirstPresentTimeUs")
    public void setFirstPresentTimeUs(Long firstPresentTimeUs) {
        this.firstPresentTimeUs = firstPresentTimeUs;
    }

    @JsonProperty("LastPresentTimeUs")
    public void setLastPresentTimeUs(Long lastPresentTimeUs) {
        this.lastPresentTimeUs = lastPresentTimeUs;
    }

    @Override
    @JsonProperty("MaxAffectedRows")
    public void setMaxAffectedRows(Long maxAffectedRows) {
        this.maxAffectedRows = maxAffectedRows;
    }

    @JsonProperty("MaxNetWaitTimeUs")
    public void setMaxNetWaitTimeUs(Long maxNetWaitTimeUs) {
        this.maxNetWaitTimeUs = maxNetWaitTimeUs;
    }

    @Override
    @JsonProperty("MaxUserIoWaitTimeUs")
    public void setMaxUserIoWaitTimeUs(Long maxUserIoWaitTimeUs) {
        this.maxUserIoWaitTimeUs = maxUserIoWaitTimeUs;
    }

    @Override
    @JsonProperty("MaxDiskReads")
    public void setMaxDiskReads(Long maxDiskReads) {
        this.maxDiskReads = maxDiskReads;
    }

    @JsonProperty("LogicalReads")
    public void setLogicalReads(Long logicalReads) {
        this.logicalReads = logicalReads;
    }

    @JsonProperty("MaxLogicalReads")
    public void setMaxLogicalReads(Long maxLogicalReads) {
        this.maxLogicalReads = maxLogicalReads;
    }

    /**
     * This prints every field through its getter, and null fields appear as "null".
     */
    @Override
    public String toString() {
        // Unlike equals and hashCode, this string does not include super.toString(), so base-class
        // state is not shown.
        return "SqlAuditStatEntity(obClusterId=" + this.getObClusterId() + ", clusterName=" + this.getClusterName()
            + ", snapshotId=" + this.getSnapshotId() + ", obTenantId=" + this.getObTenantId() + ", obServerId="
            + this.getObServerId() + ", obDbId=" + this.getObDbId() + ", sqlId=" + this.getSqlId() + ", startTimeUs="
            + this.getStartTimeUs() + ", endTimeUs=" + this.getEndTimeUs() + ", firstPresentTimeUs="
            + this.getFirstPresentTimeUs() + ", lastPresentTimeUs=" + this.getLastPresentTimeUs() + ", maxAffectedRows="
            + this.getMaxAffectedRows() + ", maxNetWaitTimeUs=" + this.getMaxNetWaitTimeUs()
            + ", maxUserIoWaitTimeUs=" + this.getMaxUserIoWaitTimeUs() + ", maxDiskReads=" + this.getMaxDiskReads()
            + ", logicalReads=" + this.getLogicalReads() + ", maxLogicalReads=" + this.getMaxLogicalReads() + ")";
    }

    /**
     * Equality covers every field, plus whatever super.equals compares, and not only the key
     * fields. Two instances with the same primary key but different metrics are unequal. Because
     * hashCode follows the same fields, changing any field of an instance already held in a
     * HashSet or used as a HashMap key makes it unreachable there.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false here without a separate null
        // check.
        if (!(o instanceof SqlAuditStatEntity)) {
            return false;
        }
        final SqlAuditStatEntity other = (SqlAuditStatEntity) o;
        // canEqual lets a subclass that adds state refuse equality with a plain
        // SqlAuditStatEntity. Checking it on the other object keeps equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        // Base-class state is part of equality. hashCode seeds from super.hashCode() to match, so
        // the two must change together.
        if (!super.equals(o)) {
            return false;
        }
        // Fields are compared in this order: the ids, then the interval and metrics, then the
        // three strings. The order only decides how soon a mismatch returns, not the result, but
        // hashCode below uses the same sequence.
        final Object this$obClusterId = this.getObClusterId();
        final Object other$obClusterId = other.getObClusterId();
        // This null-safe pattern repeats for every field below: two nulls count as equal, but a
        // null and a value do not.
        if (this$obClusterId == null ? other$obClusterId != null : !this$obClusterId.equals(other$obClusterId)) {
            return false;
        }
        final Object this$obTenantId = this.getObTenantId();
        final Object other$obTenantId = other.getObTenantId();
        if (this$obTenantId == null ? other$obTenantId != null : !this$obTenantId.equals(other$obTenantId)) {
            return false;
        }
        final Object this$obServerId = this.getObServerId();
        final Object other$obServerId = other.getObServerId();
        if (this$obServerId == null ? other$obServerId != null : !this$obServerId.equals(other$obServerId)) {
            return false;
        }
        final Object this$obDbId = this.getObDbId();
        final Object other$obDbId = other.getObDbId();
        if (this$obDbId == null ? other$obDbId != null : !this$obDbId.equals(other$obDbId)) {
            return false;
        }
        // Long.equals compares values, so two separately boxed Longs holding the same number count
        // as equal, which == would not guarantee outside the small cached range.
        final Object this$startTimeUs = this.getStartTimeUs();
        final Object other$startTimeUs = other.getStartTimeUs();
        if (this$startTimeUs == null ? other$startTimeUs != null : !this$startTimeUs.equals(other$startTimeUs)) {
            return false;
        }
        final Object this$endTimeUs = this.getEndTimeUs();
        final Object other$endTimeUs = other.getEndTimeUs();
        if (this$endTimeUs == null ? other$endTimeUs != null : !this$endTimeUs.equals(other$endTimeUs)) {
            return false;
        }
        final Object this$firstPresentTimeUs = this.getFirstPresentTimeUs();
        final Object other$firstPresentTimeUs = other.getFirstPresentTimeUs();
        if (this$firstPresentTimeUs == null ? other$firstPresentTimeUs != null
            : !this$firstPresentTimeUs.equals(other$firstPresentTimeUs)) {
            return false;
        }
        final Object this$lastPresentTimeUs = this.getLastPresentTimeUs();
        final Object other$lastPresentTimeUs = other.getLastPresentTimeUs();
        if (this$lastPresentTimeUs == null ? other$lastPresentTimeUs != null
            : !this$lastPresentTimeUs.equals(other$lastPresentTimeUs)) {
            return false;
        }
        final Object this$maxAffectedRows = this.getMaxAffectedRows();
        final Object other$maxAffectedRows = other.getMaxAffectedRows();
        if (this$maxAffectedRows == null ? other$maxAffectedRows != null
            : !this$maxAffectedRows.equals(other$maxAffectedRows)) {
            return false;
        }
        final Object this$maxNetWaitTimeUs = this.getMaxNetWaitTimeUs();
        final Object other$maxNetWaitTimeUs = other.getMaxNetWaitTimeUs();
        if (this$maxNetWaitTimeUs == null ? other$maxNetWaitTimeUs != null
            : !this$maxNetWaitTimeUs.equals(other$maxNetWaitTimeUs)) {
            return false;
        }
        final Object this$maxUserIoWaitTimeUs = this.getMaxUserIoWaitTimeUs();
        final Object other$maxUserIoWaitTimeUs = other.getMaxUserIoWaitTimeUs();
        if (this$maxUserIoWaitTimeUs == null ? other$maxUserIoWaitTimeUs != null
            : !this$maxUserIoWaitTimeUs.equals(other$maxUserIoWaitTimeUs)) {
            return false;
        }
        final Object this$maxDiskReads = this.getMaxDiskReads();
        final Object other$maxDiskReads = other.getMaxDiskReads();
        if (this$maxDiskReads == null ? other$maxDiskReads != null : !this$maxDiskReads.equals(other$maxDiskReads)) {
            return false;
        }
        final Object this$logicalReads = this.getLogicalReads();
        final Object other$logicalReads = other.getLogicalReads();
        if (this$logicalReads == null ? other$logicalReads != null : !this$logicalReads.equals(other$logicalReads)) {
            return false;
        }
        final Object this$maxLogicalReads = this.getMaxLogicalReads();
        final Object other$maxLogicalReads = other.getMaxLogicalReads();
        if (this$maxLogicalReads == null ? other$maxLogicalReads != null
            : !this$maxLogicalReads.equals(other$maxLogicalReads)) {
            return false;
        }
        // clusterName, snapshotId and sqlId are compared with String.equals, which is
        // case-sensitive and compares characters rather than object identity.
        final Object this$clusterName = this.getClusterName();
        final Object other$clusterName = other.getClusterName();
        if (this$clusterName == null ? other$clusterName != null : !this$clusterName.equals(other$clusterName)) {
            return false;
        }
        final Object this$snapshotId = this.getSnapshotId();
        final Object other$snapshotId = other.getSnapshotId();
        if (this$snapshotId == null ? other$snapshotId != null : !this$snapshotId.equals(other$snapshotId)) {
            return false;
        }
        final Object this$sqlId = this.getSqlId();
        final Object other$sqlId = other.getSqlId();
        if (this$sqlId == null ? other$sqlId != null : !this$sqlId.equals(other$sqlId)) {
            return false;
        }
        return true;
    }

    /**
     * A subclass that overrides equals must override this too and return true only for its own
     * type. Otherwise equality between parent and child instances stops being symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof SqlAuditStatEntity;
    }

    /**
     * This must hash exactly the fields that equals compares, starting from the base hash. Each
     * step multiplies by 59 and adds the field's hash, or 43 when the field is null. For example,
     * from a base hash of 0, a null obClusterId gives 0 * 59 + 43 = 43, while an obClusterId of 0L
     * gives 0. Int overflow wraps silently, which is harmless for hashing.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        // Fields feed the hash in the same order equals compares them. Reordering would change the
        // hash values but not their consistency with equals, as long as every compared field still
        // contributes.
        final Object $obClusterId = this.getObClusterId();
        // Example from a base hash of 1 with obClusterId 7L: Long.hashCode gives 7 ^ (7 >>> 32) =
        // 7, so result becomes 1 * 59 + 7 = 66.
        result = result * PRIME + ($obClusterId == null ? 43 : $obClusterId.hashCode());
        final Object $obTenantId = this.getObTenantId();
        // Continuing that example with a null obTenantId: 66 * 59 + 43 = 3937.
        result = result * PRIME + ($obTenantId == null ? 43 : $obTenantId.hashCode());
        final Object $obServerId = this.getObServerId();
        result = result * PRIME + ($obServerId == null ? 43 : $obServerId.hashCode());
        final Object $obDbId = this.getObDbId();
        result = result * PRIME + ($obDbId == null ? 43 : $obDbId.hashCode());
        final Object $startTimeUs = this.getStartTimeUs();
        result = result * PRIME + ($startTimeUs == null ? 43 : $startTimeUs.hashCode());
        final Object $endTimeUs = this.getEndTimeUs();
        result = result * PRIME + ($endTimeUs == null ? 43 : $endTimeUs.hashCode());
        final Object $firstPresentTimeUs = this.getFirstPresentTimeUs();
        result = result * PRIME + ($firstPresentTimeUs == null ? 43 : $firstPresentTimeUs.hashCode());
        final Object $lastPresentTimeUs = this.getLastPresentTimeUs();
        result = result * PRIME + ($lastPresentTimeUs == null ? 43 : $lastPresentTimeUs.hashCode());
        final Object $maxAffectedRows = this.getMaxAffectedRows();
        result = result * PRIME + ($maxAffectedRows == null ? 43 : $maxAffectedRows.hashCode());
        final Object $maxNetWaitTimeUs = this.getMaxNetWaitTimeUs();
        result = result * PRIME + ($maxNetWaitTimeUs == null ? 43 : $maxNetWaitTimeUs.hashCode());
        final Object $maxUserIoWaitTimeUs = this.getMaxUserIoWaitTimeUs();
        result = result * PRIME + ($maxUserIoWaitTimeUs == null ? 43 : $maxUserIoWaitTimeUs.hashCode());
        final Object $maxDiskReads = this.getMaxDiskReads();
        result = result * PRIME + ($maxDiskReads == null ? 43 : $maxDiskReads.hashCode());
        final Object $logicalReads = this.getLogicalReads();
        result = result * PRIME + ($logicalReads == null ? 43 : $logicalReads.hashCode());
        final Object $maxLogicalReads = this.getMaxLogicalReads();
        result = result * PRIME + ($maxLogicalReads == null ? 43 : $maxLogicalReads.hashCode());
        final Object $clusterName = this.getClusterName();
        result = result * PRIME + ($clusterName == null ? 43 : $clusterName.hashCode());
        final Object $snapshotId = this.getSnapshotId();
        result = result * PRIME + ($snapshotId == null ? 43 : $snapshotId.hashCode());
        final Object $sqlId = this.getSqlId();
        result = result * PRIME + ($sqlId == null ? 43 : $sqlId.hashCode());
        return result;
    }

    /**
     * The builder's build() calls this all-args constructor. With so many adjacent Long
     * parameters, a swapped argument still compiles, so the order here and in build() must stay
     * identical.
     */
    public SqlAuditStatEntity(Long obClusterId, String clusterName, String snapshotId, Long obTenantId, Long obServerId,
        Long obDbId, String sqlId, Long startTimeUs, Long endTimeUs, Long firstPresentTimeUs, Long lastPresentTimeUs,
        Long maxAffectedRows, Long maxNetWaitTimeUs, Long maxUserIoWaitTimeUs, Long maxDiskReads, Long logicalReads,
        Long maxLogicalReads) {
        // Each parameter is assigned with no checks, so a null or negative value is stored as
        // given. Base-class state is whatever the implicit call to its no-arg constructor leaves.
        this.obClusterId = obClusterId;
        this.clusterName = clusterName;
        this.snapshotId = snapshotId;
        this.obTenantId = obTenantId;
        this.obServerId = obServerId;
        this.obDbId = obDbId;
        this.sqlId = sqlId;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.firstPresentTimeUs = firstPresentTimeUs;
        this.lastPresentTimeUs = lastPresentTimeUs;
        this.maxAffectedRows = maxAffectedRows;
        this.maxNetWaitTimeUs = maxNetWaitTimeUs;
        this.maxUserIoWaitTimeUs = maxUserIoWaitTimeUs;
        this.maxDiskReads = maxDiskReads;
        this.logicalReads = logicalReads;
        this.maxLogicalReads = maxLogicalReads;
    }

    /**
     * JPA needs this no-arg constructor to instantiate loaded rows, and Jackson needs it when
     * binding through the setters.
     */
    public SqlAuditStatEntity() {}

    /**
     * The builder collects values and hands them positionally to the all-args constructor. build()
     * may be called more than once; each call returns a new entity, and the builder keeps its
     * values.
     */
    public static class SqlAuditStatEntityBuilder {

        /**
         * The builder keeps its own seventeen values, all starting null. Nothing reaches an entity
         * until build() copies them across.
         */
        private Long obClusterId;
        private String clusterName;
        private String snapshotId;
        private Long obTenantId;
        private Long obServerId;
        private Long obDbId;
        private String sqlId;
        private Long startTimeUs;
        private Long endTimeUs;
        private Long firstPresentTimeUs;
        private Long lastPresentTimeUs;
        private Long maxAffectedRows;
        private Long maxNetWaitTimeUs;
        private Long maxUserIoWaitTimeUs;
        private Long maxDiskReads;
        private Long logicalReads;
        private Long maxLogicalReads;

        SqlAuditStatEntityBuilder() {}

        /**
         * Each builder method overwrites any earlier value for its field and returns this, so
         * calls chain and the last call for a field wins. The JSON name mirrors the entity's
         * property name.
         */
        @JsonProperty("ObClusterId")
        public SqlAuditStatEntityBuilder obClusterId(Long obClusterId) {
            this.obClusterId = obClusterId;
            return this;
        }

        @JsonProperty("ClusterName")
        public SqlAuditStatEntityBuilder clusterName(String clusterName) {
            this.clusterName = clusterName;
            return this;
        }

        @JsonProperty("SnapshotId")
        public SqlAuditStatEntityBuilder snapshotId(String snapshotId) {
            this.snapshotId = snapshotId;
            return this;
        }

        @JsonProperty("ObTenantId")
        public SqlAuditStatEntityBuilder obTenantId(Long obTenantId) {
            this.obTenantId = obTenantId;
            return this;
        }

        @JsonProperty("ObServerId")
        public SqlAuditStatEntityBuilder obServerId(Long obServerId) {
            this.obServerId = obServerId;
            return this;
        }

        @JsonProperty("ObDbId")
        public SqlAuditStatEntityBuilder obDbId(Long obDbId) {
            this.obDbId = obDbId;
            return this;
        }

        @JsonProperty("SqlId")
        public SqlAuditStatEntityBuilder sqlId(String sqlId) {
            this.sqlId = sqlId;
            return this;
        }

        @JsonProperty("StartTimeUs")
        public SqlAuditStatEntityBuilder startTimeUs(Long startTimeUs) {
            this.startTimeUs = startTimeUs;
            return this;
        }

        @JsonProperty("EndTimeUs")
        public SqlAuditStatEntityBuilder endTimeUs(Long endTimeUs) {
            this.endTimeUs = endTimeUs;
            return this;
        }

        @JsonProperty("FirstPresentTimeUs")
        public SqlAuditStatEntityBuilder firstPresentTimeUs(Long firstPresentTimeUs) {
            this.firstPresentTimeUs = firstPresentTimeUs;
            return this;
        }

        @JsonProperty("LastPresentTimeUs")
        public SqlAuditStatEntityBuilder lastPresentTimeUs(Long lastPresentTimeUs) {
            this.lastPresentTimeUs = lastPresentTimeUs;
            return this;
        }

        @JsonProperty("MaxAffectedRows")
        public SqlAuditStatEntityBuilder maxAffectedRows(Long maxAffectedRows) {
            this.maxAffectedRows = maxAffectedRows;
            return this;
        }

        @JsonProperty("MaxNetWaitTimeUs")
        public SqlAuditStatEntityBuilder maxNetWaitTimeUs(Long maxNetWaitTimeUs) {
            this.maxNetWaitTimeUs = maxNetWaitTimeUs;
            return this;
        }

        @JsonProperty("MaxUserIoWaitTimeUs")
        public SqlAuditStatEntityBuilder maxUserIoWaitTimeUs(Long maxUserIoWaitTimeUs) {
            this.maxUserIoWaitTimeUs = maxUserIoWaitTimeUs;
            return this;
        }

        @JsonProperty("MaxDiskReads")
        public SqlAuditStatEntityBuilder maxDiskReads(Long maxDiskReads) {
            this.maxDiskReads = maxDiskReads;
            return this;
        }

        @JsonProperty("LogicalReads")
        public SqlAuditStatEntityBuilder logicalReads(Long logicalReads) {
            this.logicalReads = logicalReads;
            return this;
        }

        @JsonProperty("MaxLogicalReads")
        public SqlAuditStatEntityBuilder maxLogicalReads(Long maxLogicalReads) {
            this.maxLogicalReads = maxLogicalReads;
            return this;
        }

        /**
         * The arguments follow the constructor's parameter order exactly. Unset fields pass
         * through as null, and no field is validated.
         */
        public SqlAuditStatEntity build() {
            return new SqlAuditStatEntity(this.obClusterId, this.clusterName, this.snapshotId, this.obTenantId,
                this.obServerId, this.obDbId, this.sqlId, this.startTimeUs, this.endTimeUs, this.firstPresentTimeUs,
                this.lastPresentTimeUs, this.maxAffectedRows, this.maxNetWaitTimeUs, this.maxUserIoWaitTimeUs,
                this.maxDiskReads, this.logicalReads, this.maxLogicalReads);
        }

        public String toString() {
            // Reads the builder's pending values directly, which shows exactly what build() would
            // pass to the constructor at this moment.
            return "SqlAuditStatEntity.SqlAuditStatEntityBuilder(obClusterId=" + this.obClusterId + ", clusterName="
                + this.clusterName + ", snapshotId=" + this.snapshotId + ", obTenantId=" + this.obTenantId
                + ", obServerId=" + this.obServerId + ", obDbId=" + this.obDbId + ", sqlId=" + this.sqlId
                + ", startTimeUs=" + this.startTimeUs + ", endTimeUs=" + this.endTimeUs + ", firstPresentTimeUs="
                + this.firstPresentTimeUs + ", lastPresentTimeUs=" + this.lastPresentTimeUs + ", maxAffectedRows="
                + this.maxAffectedRows + ", maxNetWaitTimeUs=" + this.maxNetWaitTimeUs + ", maxUserIoWaitTimeUs="
                + this.maxUserIoWaitTimeUs + ", maxDiskReads=" + this.maxDiskReads + ", logicalReads="
                + this.logicalReads + ", maxLogicalReads=" + this.maxLogicalReads + ")";
        }
    }

    public static final class Key implements Serializable {

        /**
         * A fixed serialVersionUID keeps Java serialization compatible across edits that keep the
         * field set. Changing it makes previously serialized keys fail to deserialize.
         */
        private static final long serialVersionUID = -3077130543771197493L;

        /**
         * The fields are public and mutable. Changing one after the Key is stored in a HashMap or
         * HashSet changes its hash and strands it there.
         */
        public String snapshotId;
        public Long obTenantId;
        public Long obServerId;
        public Long obDbId;
        public String sqlId;
        public Long startTimeUs;
        public Long endTimeUs;

        public String getSnapshotId() {
            return snapshotId;
        }

        public Long getObTenantId() {
            return obTenantId;
        }

        public Long getObServerId() {
            return obServerId;
        }

        public Long getObDbId() {
            return obDbId;
        }

        public String getSqlId() {
            return sqlId;
        }

        public Long getStartTimeUs() {
            return startTimeUs;
        }

        public Long getEndTimeUs() {
            return endTimeUs;
        }

        /**
         * A Key for a lookup is filled through these setters or the public fields. Any field left
         * null equals only another null in equals, so it matches no row whose column holds a
         * value.
         */
        public void setSnapshotId(String snapshotId) {
            this.snapshotId = snapshotId;
        }

        public void setObTenantId(Long obTenantId) {
            this.obTenantId = obTenantId;
        }

        public void setObServerId(Long obServerId) {
            this.obServerId = obServerId;
        }

        public void setObDbId(Long obDbId) {
            this.obDbId = obDbId;
        }

        public void setSqlId(String sqlId) {
            this.sqlId = sqlId;
        }

        public void setStartTimeUs(Long startTimeUs) {
            this.startTimeUs = startTimeUs;
        }

        public void setEndTimeUs(Long endTimeUs) {
            this.endTimeUs = endTimeUs;
        }

        /**
         * Key is final, so no subclass can exist, and the instanceof check alone keeps equals
         * symmetric without a canEqual.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            // instanceof rejects null and every SqlAuditStatEntity, so a Key never equals an
            // entity even when their key fields match.
            if (!(o instanceof SqlAuditStatEntity.Key)) {
                return false;
            }
            final SqlAuditStatEntity.Key other = (SqlAuditStatEntity.Key) o;
            // Only the seven key fields are compared. There is no super.equals call because Key
            // extends Object directly, whose equals would compare identity.
            final Object this$obTenantId = this.getObTenantId();
            final Object other$obTenantId = other.getObTenantId();
            if (this$obTenantId == null ? other$obTenantId != null : !this$obTenantId.equals(other$obTenantId)) {
                return false;
            }
            final Object this$obServerId = this.getObServerId();
            final Object other$obServerId = other.getObServerId();
            if (this$obServerId == null ? other$obServerId != null : !this$obServerId.equals(other$obServerId)) {
                return false;
            }
            final Object this$obDbId = this.getObDbId();
            final Object other$obDbId = other.getObDbId();
            if (this$obDbId == null ? other$obDbId != null : !this$obDbId.equals(other$obDbId)) {
                return false;
            }
            final Object this$startTimeUs = this.getStartTimeUs();
            final Object other$startTimeUs = other.getStartTimeUs();
            if (this$startTimeUs == null ? other$startTimeUs != null : !this$startTimeUs.equals(other$startTimeUs)) {
                return false;
            }
            final Object this$endTimeUs = this.getEndTimeUs();
            final Object other$endTimeUs = other.getEndTimeUs();
            if (this$endTimeUs == null ? other$endTimeUs != null : !this$endTimeUs.equals(other$endTimeUs)) {
                return false;
            }
            final Object this$snapshotId = this.getSnapshotId();
            final Object other$snapshotId = other.getSnapshotId();
            if (this$snapshotId == null ? other$snapshotId != null : !this$snapshotId.equals(other$snapshotId)) {
                return false;
            }
            final Object this$sqlId = this.getSqlId();
            final Object other$sqlId = other.getSqlId();
            if (this$sqlId == null ? other$sqlId != null : !this$sqlId.equals(other$sqlId)) {
                return false;
            }
            return true;
        }

        /**
         * This uses the same scheme as the entity's hashCode but is seeded with 1 instead of a
         * base hash. It must cover the same fields as equals.
         */
        public int hashCode() {
            final int PRIME = 59;
            // Example with every field null: 1 * 59 + 43 = 102 after obTenantId, then 102 * 59 +
            // 43 = 6061 after obServerId, and so on. With obTenantId 1001L, Long.hashCode gives
            // 1001 and the first step is 1 * 59 + 1001 = 1060.
            int result = 1;
            final Object $obTenantId = this.getObTenantId();
            result = result * PRIME + ($obTenantId == null ? 43 : $obTenantId.hashCode());
            final Object $obServerId = this.getObServerId();
            result = result * PRIME + ($obServerId == null ? 43 : $obServerId.hashCode());
            final Object $obDbId = this.getObDbId();
            result = result * PRIME + ($obDbId == null ? 43 : $obDbId.hashCode());
            final Object $startTimeUs = this.getStartTimeUs();
            result = result * PRIME + ($startTimeUs == null ? 43 : $startTimeUs.hashCode());
            final Object $endTimeUs = this.getEndTimeUs();
            result = result * PRIME + ($endTimeUs == null ? 43 : $endTimeUs.hashCode());
            // String.hashCode is computed from the characters, so two Keys holding equal but
            // separate snapshotId strings hash alike.
            final Object $snapshotId = this.getSnapshotId();
            result = result * PRIME + ($snapshotId == null ? 43 : $snapshotId.hashCode());
            final Object $sqlId = this.getSqlId();
            result = result * PRIME + ($sqlId == null ? 43 : $sqlId.hashCode());
            return result;
        }

        public String toString() {
            // Lists only the seven key fields, read through the getters, so nulls print as null
            // and the call cannot throw on a missing value.
            return "SqlAuditStatEntity.Key(snapshotId=" + this.getSnapshotId() + ", obTenantId="
                + this.getObTenantId() + ", obServerId=" + this.getObServerId() + ", obDbId=" + this.getObDbId()
                + ", sqlId=" + this.getSqlId() + ", startTimeUs=" + this.getStartTimeUs() + ", endTimeUs="
                + this.getEndTimeUs() + ")";
        }
    }
}
