/*
 * JPA entity for ob_cluster_group rows, with Lombok accessors, a builder and constructors. The id
 * is generated by the database.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A group of OB clusters sharing a name (a primary and its standbys).
 */
@Entity
@Table(name = "ob_cluster_group")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObClusterGroupEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * ObClusterGroupRepository looks up and deletes groups by this name.
     */
    private String name;

    private String description;

    /**
     * This column and updateTime are read-only for Hibernate. They get their values only when a
     * row is read.
     */
    @Column(insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(insertable = false, updatable = false)
    private OffsetDateTime updateTime;
}
