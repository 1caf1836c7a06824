/*
 * JPA entity for report_center_detail rows, each holding the content of one report keyed by its
 * report id.
 */
package com.veldevel.ocp.core.metadb.repo.reportcenter;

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
 * The content of a report: the JSON of its ReportContent.
 */
@Entity
@Table(name = "report_center_detail")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReportCenterDetailEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A plain id, not a JPA relation.
     */
    private Long reportId;

    private String content;
}
