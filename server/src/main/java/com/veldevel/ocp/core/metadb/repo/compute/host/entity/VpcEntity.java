package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * A VPC with the addresses its hosts use to reach the platform. The system VPC has no row: hosts
 * in it keep a null vpc_id.
 */
@Data
@Entity
@Table(name = "compute_vpc")
public class VpcEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "description")
    private String description;

    @Column(name = "ocp_url")
    private String ocpUrl;

    @Column(name = "config_server_url")
    private String configServerUrl;

    @Column(name = "monitor_db_address")
    private String monitorDbAddress;

    @Column(name = "monitor_db_port")
    private Integer monitorDbPort;

    @CreationTimestamp
    @Column(name = "create_time", updatable = false)
    private OffsetDateTime createTime;

    @UpdateTimestamp
    @Column(name = "update_time")
    private OffsetDateTime updateTime;
}
