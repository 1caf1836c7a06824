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
 * One check or repair run on a host: its operation type, the task that runs it and the product types (CSV).
 */
@Entity
@Table(name = "compute_system_checker_record")
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SystemCheckerRecordEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "type", nullable = false)
    private String type;

    @Column(name = "task_id")
    private Long taskId;

    @Column(name = "product_types")
    private String productTypes;
}
