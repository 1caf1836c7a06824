/*
 * Maps a process recorded for a host, with its name, alias and start command, to a row of
 * compute_host_process.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "compute_host_process")
public class HostProcessEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A bare id with no relation, so loading a process never loads its host.
     */
    @Column(name = "host_id")
    private Long hostId;

    @Column(name = "alias")
    private String alias;

    @Column(name = "name")
    private String name;

    @Column(name = "start_command")
    private String startCommand;
}
