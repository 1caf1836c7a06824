/*
 * Maps an IDC row of compute_idc: a required name, a description, an eager region link and
 * Hibernate-managed timestamps.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Data
@Entity
@Table(name = "compute_idc")
public class IdcEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * IdcRepository.findByName returns one Optional, so it expects at most one row per name;
     * duplicates would make that lookup throw.
     */
    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "description")
    private String description;

    /**
     * Eager, so loading a host, whose idc is eager too, also brings the region; a null region_id
     * leaves this null.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "region_id")
    private RegionEntity region;

    @CreationTimestamp
    @Column(name = "create_time", updatable = false)
    private OffsetDateTime createTime;

    @UpdateTimestamp
    @Column(name = "update_time")
    private OffsetDateTime updateTime;
}
