/*
 * Maps one row of compute_system_checker_repair_result, which links a repair record to one check
 * item and holds the outcome of repairing it.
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
 * The repair of one risky check item within a repair record. repaired is null while the item waits for repair.
 */
@Entity
@Table(name = "compute_system_checker_repair_result")
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SystemCheckerRepairResultEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    /**
     * Required; ties the row to the repair record it belongs to.
     */
    @Column(name = "record_id", nullable = false)
    private Long recordId;

    @Column(name = "check_item", nullable = false)
    private String checkItem;

    @Column(name = "check_item_id", nullable = false)
    private Long checkItemId;

    @Column(name = "current_config")
    private String currentConfig;

    /**
     * This nullable Boolean has three states: null, true or false. The error message column beside
     * it is nullable as well.
     */
    @Column(name = "repaired")
    private Boolean repaired;

    @Column(name = "error_message")
    private String errorMessage;
}
