/*
 * Maps one row of compute_system_checker_repair_plan: a repair step for a single check item. It
 * holds the method and parameters used to repair the item, and the method and parameters used to
 * roll that repair back. Every column is declared NOT NULL, so each field needs a value when a row
 * is written.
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

@Entity
@Table(name = "compute_system_checker_repair_plan")
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SystemCheckerRepairPlanEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "description", nullable = false)
    private String description;

    @Column(name = "check_item", nullable = false)
    private String checkItem;

    @Column(name = "check_item_id", nullable = false)
    private Long checkItemId;

    /**
     * This is a Boolean wrapper, so leaving it unset in the builder gives null, not false.
     */
    @Column(name = "repairable", nullable = false)
    private Boolean repairable;

    @Column(name = "repair_hint", nullable = false)
    private String repairHint;

    @Column(name = "repair_method", nullable = false)
    private String repairMethod;

    @Column(name = "parameters", nullable = false)
    private String parameters;

    @Column(name = "rollback_method", nullable = false)
    private String rollbackMethod;

    @Column(name = "rollback_parameters", nullable = false)
    private String rollbackParameters;

    @Column(name = "rollback_replace_field", nullable = false)
    private String rollbackReplaceField;
}
