/*
 * JPA entity for ob_server rows, with Lombok accessors, a builder and constructors, and equality
 * based on the id alone. Each server holds the cluster_id and zone_id foreign keys.
 * ObClusterEntity.servers and ObZoneEntity.servers read their contents from these keys. Both links
 * are eager, so loading a server also loads its cluster and zone, and through them those entities'
 * eager collections.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServerInnerStatus;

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
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity
@Table(name = "ob_server")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class ObServerEntity {

    /**
     * Equality uses only this id. Unsaved servers with null ids compare equal to each other.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Include
    private Long id;

    private Long obServerId;

    private Long hostId;

    private String ip;

    private Integer port;

    private Integer sqlPort;

    private String version;

    private Boolean withRootserver;

    /**
     * This status and innerStatus are both stored as enum names; renaming a constant breaks
     * reading older rows.
     */
    @Enumerated(EnumType.STRING)
    private ObServerStatus status;

    /**
     * The type comes from the obsdk operator model, not from the core constants that status uses.
     */
    @Enumerated(EnumType.STRING)
    private ObServerInnerStatus innerStatus;

    private OffsetDateTime startTime;

    private OffsetDateTime stopTime;

    /**
     * This column and updateTime are never written by Hibernate; they are filled only from a row
     * that has been read.
     */
    @Column(insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(insertable = false, updatable = false)
    private OffsetDateTime updateTime;

    /**
     * Owning side of cluster_id. Setting this field is what links the server to
     * ObClusterEntity.servers.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "cluster_id")
    @ToString.Exclude
    private ObClusterEntity cluster;

    /**
     * Owning side of zone_id, which ObZoneEntity.servers reads. The zone and the cluster are set
     * on their own, so nothing here checks that they match.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "zone_id")
    @ToString.Exclude
    private ObZoneEntity zone;
}
