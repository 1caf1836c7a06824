/*
 * JPA entity for obproxy_cluster rows, with Lombok accessors, a builder and equality based on the
 * id alone. The servers and links of a cluster load eagerly into insertion-ordered sets. Both are
 * filled from foreign keys held on the child rows, so this entity never writes those links itself.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * An obproxy cluster: its servers and the OB clusters it links to. sysPassword is the password
 * of root@proxysys on its servers.
 */
@Entity
@Table(name = "obproxy_cluster")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class ObproxyClusterEntity {

    /**
     * Equality uses only this id. Unsaved clusters compare equal to each other.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Include
    private Long id;

    private String name;

    /**
     * This and status are stored as enum names.
     */
    @Enumerated(EnumType.STRING)
    private ObproxyWorkMode workMode;

    private String configUrl;

    private String address;

    private Integer port;

    @Enumerated(EnumType.STRING)
    private ObproxyClusterStatus status;

    /**
     * Left out of Lombok's toString, so logging the entity does not print it.
     */
    @ToString.Exclude
    private String sysPassword;

    private String description;

    private String creator;

    /**
     * This column and updateTime are never written by Hibernate.
     */
    @Column(insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(insertable = false, updatable = false)
    private OffsetDateTime updateTime;

    /**
     * Inverse of ObproxyServerEntity.cluster; add a server by setting its cluster. Servers compare
     * by id, so this set keeps only one of several unsaved servers whose ids are null.
     */
    @OneToMany(mappedBy = "cluster", fetch = FetchType.EAGER)
    @ToString.Exclude
    @Builder.Default
    private Set<ObproxyServerEntity> servers = new LinkedHashSet<>();

    /**
     * A unidirectional join on obproxy_cluster_id that Hibernate only reads. Links are created by
     * setting ObLinkEntity.obproxyClusterId and saving the link.
     */
    @OneToMany(fetch = FetchType.EAGER)
    @JoinColumn(name = "obproxy_cluster_id", insertable = false, updatable = false)
    @ToString.Exclude
    @Builder.Default
    private Set<ObLinkEntity> obLinks = new LinkedHashSet<>();
}
