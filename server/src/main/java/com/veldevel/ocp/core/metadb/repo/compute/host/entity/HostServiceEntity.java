/*
 * Maps a service's reservation of a host to a compute_host_service row; these are the rows
 * HostEntity.services loads, and Hibernate stamps their create and update times.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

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

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * One reservation of a host by a service: its type, its name, the version installed and the
 * software package it came from.
 */
@Data
@Entity
@Table(name = "compute_host_service")
public class HostServiceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Set this to attach or move a reservation; changing only the host field leaves the row
     * untouched. That field is also lazy, so reading it after the session closes may fail.
     */
    @Column(name = "host_id", nullable = false)
    private Long hostId;

    /**
     * The host this row reserves (read-only side of HostEntity.services; hostId is written).
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "host_id", insertable = false, updatable = false)
    private HostEntity host;

    /**
     * Required and stored as the enum name, so renaming a HostServiceType constant breaks existing
     * rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "type", nullable = false)
    private HostServiceType type;

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * HostServiceRepository.updateVersionByHostId overwrites this for every reservation of one
     * host at once.
     */
    @Column(name = "version")
    private String version;

    /**
     * Plain package id with no relation; HostServiceRepository.findBySoftwarePackageId finds
     * reservations by it.
     */
    @Column(name = "software_package_id")
    private Long softwarePackageId;

    @CreationTimestamp
    @Column(name = "create_time", updatable = false)
    private OffsetDateTime createTime;

    @UpdateTimestamp
    @Column(name = "update_time")
    private OffsetDateTime updateTime;
}
