/*
 * JPA entity for ob_hist_parameter, recording the value of a named parameter in one scope at one
 * snapshot, along with the time it was last modified. The key is seven @Id columns, mirrored by
 * the nested Key class named in @IdClass, and the database fills the create and update times.
 */
package com.veldevel.ocp.perf.awr.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A parameter value in a scope (cluster, zone, server or tenant) at one snapshot.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_hist_parameter")
@IdClass(ObHistParameterEntity.Key.class)
public class ObHistParameterEntity {
    @Id
    @Column(name = "ob_cluster_id", nullable = false)
    private Long obClusterId;

    @Id
    @Column(name = "cluster_name", nullable = false)
    private String clusterName;

    @Id
    @Column(name = "snapshot_id", nullable = false)
    private Long snapshotId;

    /**
     * Scope and scope value are both key parts, so one snapshot can store the same parameter once
     * for each scope and scope value pair.
     */
    @Id
    @Column(name = "scope", nullable = false)
    private String scope;

    @Id
    @Column(name = "scope_value", nullable = false)
    private String scopeValue;

    @Id
    @Column(name = "name", nullable = false)
    private String name;

    @Id
    @Column(name = "end_interval_time", nullable = false)
    private Long endIntervalTime;

    /**
     * The value is stored as text and is not part of the key; a new value for the same key
     * replaces the old one on save.
     */
    @Column(name = "value")
    private String value;

    @Column(name = "modify_time")
    private OffsetDateTime modifyTime;

    /**
     * The database fills these two columns; JPA never writes them.
     */
    @Column(name = "create_time", insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(name = "update_time", insertable = false, updatable = false)
    private OffsetDateTime updateTime;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Key implements Serializable {
        private static final long serialVersionUID = 1L;
        private Long obClusterId;
        private String clusterName;
        private Long snapshotId;
        private String scope;
        private String scopeValue;
        private String name;
        private Long endIntervalTime;
    }
}
