/*
 * JPA entity for the ob_cluster table, with Lombok accessors, a builder and constructors, and
 * equality based on the id alone. Loading a cluster eagerly brings in its VPC, zones, servers and
 * tenants. Each of those three collections is the inverse side of a many-to-one on the child
 * entity, so the child rows hold the cluster_id column. snapshotId is kept only in memory.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;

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
import jakarta.persistence.Transient;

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

/**
 * An OB cluster managed by (or registered with) OCP, with its zones, servers and tenants.
 */
@Entity
@Table(name = "ob_cluster")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class ObClusterEntity {

    /**
     * equals and hashCode look only at this generated id. Two instances with the same id are equal
     * even if their other fields differ, and two instances that have not been saved yet (both ids
     * null) are equal to each other.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Include
    private Long id;

    private String name;

    private Long obClusterId;

    private Long groupId;

    /**
     * Stored as the enum constant's name. Renaming a constant leaves existing rows with names that
     * no longer map to any value.
     */
    @Enumerated(EnumType.STRING)
    private ObClusterType type;

    @Enumerated(EnumType.STRING)
    private ObClusterStatus status;

    private String obVersion;

    private String architecture;

    private String rootserverJson;

    private Long credentialId;

    private Long logServiceClusterId;

    @Enumerated(EnumType.STRING)
    private ObSyncStatus syncStatus;

    private String creator;

    private String modifier;

    private String description;

    /**
     * Hibernate never writes this column or updateTime on insert or update. The values come only
     * from a row that has been read, so a newly built or newly saved instance keeps whatever was
     * set in memory.
     */
    @Column(insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(insertable = false, updatable = false)
    private OffsetDateTime updateTime;

    /**
     * Loaded eagerly together with the cluster. It is left out of toString, like the collections
     * below, so that toString does not walk into related entities.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "vpc_id")
    @ToString.Exclude
    private VpcEntity vpc;

    /**
     * mappedBy points at ObZoneEntity.cluster, which owns cluster_id. Adding a zone to this list
     * does not store the link; the zone's cluster must be set. SUBSELECT loads the zones of every
     * cluster in the same query result with one extra query. Builder.Default makes built instances
     * start with an empty list instead of null.
     */
    @OneToMany(mappedBy = "cluster", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @ToString.Exclude
    @Builder.Default
    private List<ObZoneEntity> zones = new ArrayList<>();

    /**
     * Inverse side of ObServerEntity.cluster. Fetching and linking work the same way as for zones.
     */
    @OneToMany(mappedBy = "cluster", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @ToString.Exclude
    @Builder.Default
    private List<ObServerEntity> servers = new ArrayList<>();

    /**
     * The inverse field here is named obCluster, because ObTenantEntity uses that name for its
     * cluster_id link rather than cluster.
     */
    @OneToMany(mappedBy = "obCluster", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @ToString.Exclude
    @Builder.Default
    private List<ObTenantEntity> tenants = new ArrayList<>();

    /**
     * Set by the snapshot jobs while they work on the cluster; not stored.
     */
    @Transient
    private Long snapshotId;
}
