/*
 * One log_service_zone row, linked up to its cluster and down to its servers, both loaded eagerly.
 * Two fields map the cluster_id column: clusterId writes it and cluster only reads it. A new zone
 * therefore needs clusterId set, because setting cluster alone writes nothing and the column is
 * not nullable. The timestamps are only read.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.entity;

import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceZoneStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A zone of a log service cluster. clusterId is the written column; cluster is its read-only side.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "log_service_zone")
public class LogServiceZoneEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * The only writable mapping of cluster_id; set it to create a zone or move one to another
     * cluster. The zone repository's finds and deletes match on this field.
     */
    @Column(name = "cluster_id", nullable = false)
    private Long clusterId;

    /**
     * Filled from cluster_id on load; after clusterId changes, this field keeps the old cluster
     * until the zone is loaded again.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "cluster_id", insertable = false, updatable = false)
    private LogServiceClusterEntity cluster;

    @Column(name = "region_id")
    private Long regionId;

    @Column(name = "architecture")
    private String architecture;

    @Column(name = "package_operating_system")
    private String packageOperatingSystem;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false)
    private LogServiceZoneStatus status;

    @Column(name = "create_time", insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(name = "update_time", insertable = false, updatable = false)
    private OffsetDateTime updateTime;

    /**
     * Inverse side of LogServiceServerEntity.zone, fetched eagerly by a separate select and
     * ordered by id; adding a server here does not save it or set its zone.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @OneToMany(mappedBy = "zone", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @OrderBy("id")
    private List<LogServiceServerEntity> servers = new ArrayList<>();
}
