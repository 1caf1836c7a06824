/*
 * JPA entity for obproxy_server rows, with Lombok accessors, a builder and equality based on the
 * id alone. Each server holds the cluster_id that ObproxyClusterEntity.servers reads.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;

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

/**
 * One obproxy process of an obproxy cluster.
 */
@Entity
@Table(name = "obproxy_server")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class ObproxyServerEntity {

    /**
     * Equality uses only this id. Unsaved servers compare equal to each other.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Include
    private Long id;

    private Long hostId;

    private String ip;

    private Integer sqlPort;

    private Integer exporterPort;

    private String version;

    /**
     * Stored as an enum name, while operateStatus below is a free string.
     */
    @Enumerated(EnumType.STRING)
    private ObproxyServerStatus status;

    private String operateStatus;

    private OffsetDateTime startTime;

    private OffsetDateTime lastActiveTime;

    /**
     * This column and updateTime are never written by Hibernate.
     */
    @Column(insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(insertable = false, updatable = false)
    private OffsetDateTime updateTime;

    /**
     * Owning side of cluster_id, loaded eagerly.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "cluster_id")
    @ToString.Exclude
    private ObproxyClusterEntity cluster;
}
