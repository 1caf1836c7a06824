/*
 * Maps one row of compute_system_checker_check_result, linking a check record to an optional
 * report and a count of risky items found.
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
@Table(name = "compute_system_checker_check_result")
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SystemCheckerCheckResultEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "record_id", nullable = false)
    private Long recordId;

    @Column(name = "report_id", nullable = true)
    private Long reportId;

    /**
     * This is a primitive int, so an instance built without setting it holds 0 rather than null.
     */
    @Column(name = "risky_count", nullable = true)
    private int riskyCount;
}
