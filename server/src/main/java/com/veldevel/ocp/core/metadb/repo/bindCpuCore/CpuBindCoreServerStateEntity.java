/*
 * JPA entity for one host's binding state under a core binding config; configId and hostId are
 * plain ids rather than mapped relations, so no joined row is loaded with it.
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
@Table(name = "compute_cpu_bind_core_server_state")
public class CpuBindCoreServerStateEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "config_id")
    private Long configId;

    @Column(name = "host_id")
    private Long hostId;

    @Column(name = "state")
    private String state;
}
