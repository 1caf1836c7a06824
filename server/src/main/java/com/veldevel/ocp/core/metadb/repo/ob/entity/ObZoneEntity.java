/*
 * JPA entity for ob_zone rows, with Lombok accessors, a builder and equality based on the id
 * alone. A zone holds the cluster_id key that ObClusterEntity.zones reads, and is the inverse side
 * for the servers whose zone_id points at it. Loading is eager in both directions.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;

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
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@Entity
@Table(name = "ob_zone")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class ObZoneEntity {

    /**
     * Equality uses only this id. Unsaved zones compare equal to each other.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Include
    private Long id;

    private String name;

    private String idcName;

    private String regionName;

    @Enumerated(EnumType.STRING)
    private ObZoneStatus status;

    /**
     * Stored by enum name. The type comes from the obsdk compaction model.
     */
    @Enumerated(EnumType.STRING)
    private ObCompactionStatus compactionStatus;

    /**
     * This column and updateTime are read-only for Hibernate and come only from a row that has
     * been read.
     */
    @Column(insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(insertable = false, updatable = false)
    private OffsetDateTime updateTime;

    /**
     * Owning side of cluster_id. Set it to attach the zone to a cluster.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "cluster_id")
    @ToString.Exclude
    private ObClusterEntity cluster;

    /**
     * Inverse of ObServerEntity.zone. Adding a server here does not store the link; the server's
     * zone must be set. SUBSELECT fetches the servers for all loaded zones in one extra query.
     */
    @OneToMany(mappedBy = "zone", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @ToString.Exclude
    @Builder.Default
    private List<ObServerEntity> servers = new ArrayList<>();
}
