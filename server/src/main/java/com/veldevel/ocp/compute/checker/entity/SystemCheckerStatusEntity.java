/*
 * Maps one row of compute_system_checker_status: a required host id, status and stage as free
 * text, and links to the host's latest check and repair records.
 */
package com.veldevel.ocp.compute.checker.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The system checker state of one host, with its last check and repair records.
 */
@Entity
@Table(name = "compute_system_checker_status")
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SystemCheckerStatusEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    /**
     * The only required column besides the id. This mapping declares no unique constraint on it.
     */
    @Column(name = "host_id", nullable = false)
    private Long hostId;

    @Column(name = "status")
    private String status;

    @Column(name = "stage")
    private String stage;

    /**
     * Both record ids are nullable, so a row can exist before any check or repair has been
     * recorded.
     */
    @Column(name = "last_check_record_id")
    private Long lastCheckRecordId;

    @Column(name = "last_repair_record_id")
    private Long lastRepairRecordId;
}
