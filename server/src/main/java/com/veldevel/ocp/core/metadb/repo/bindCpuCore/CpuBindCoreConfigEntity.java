/*
 * JPA entity for one row of the CPU core binding config table: a generated id, the owning
 * cluster's id as a plain number, and the config held as an unparsed string.
 */
package com.veldevel.ocp.core.metadb.repo.bindCpuCore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "compute_cpu_bind_core_config")
public class CpuBindCoreConfigEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "ob_cluster_id")
    private Long obClusterId;

    @Column(name = "config")
    private String config;
}
