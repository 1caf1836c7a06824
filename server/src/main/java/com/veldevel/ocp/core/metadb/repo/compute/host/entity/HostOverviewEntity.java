/*
 * Second, immutable mapping of compute_host that reads just six columns, so listings avoid the
 * eager relations of HostEntity.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.Immutable;

/**
 * Read-only view of the host table with the columns listings need.
 */
@Data
@Entity
@Immutable
@Table(name = "compute_host")
public class HostOverviewEntity {

    @Id
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "inner_ip_address")
    private String innerIpAddress;

    @Column(name = "ssh_port")
    private Integer sshPort;

    @Column(name = "kind")
    private String kind;

    /**
     * Plain text rather than the HostStatus enum, so any stored value reads without conversion.
     */
    @Column(name = "status")
    private String status;
}
