/*
 * JPA entity for report_center_summary with a Lombok builder; the id and both timestamps come from
 * the database, so a new entity is saved without them.
 */
package com.veldevel.ocp.core.metadb.repo.reportcenter;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One report of a user: its targets as JSON, its status and the task that builds it.
 */
@Entity
@Table(name = "report_center_summary")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReportCenterSummaryEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long userId;

    private String reportName;

    @Enumerated(EnumType.STRING)
    private ReportType reportType;

    private String reportTargets;

    /**
     * Stored by name; findNotTerminated selects every row whose status is not SUCCESSFUL.
     */
    @Enumerated(EnumType.STRING)
    private ReportStatus status;

    private String remark;

    private Long taskId;

    /**
     * insertable and updatable are false, so JPA never writes this column and only reads back what
     * the database holds.
     */
    @Column(insertable = false, updatable = false)
    private OffsetDateTime createTime;

    /**
     * Read-only to JPA in the same way as createTime.
     */
    @Column(insertable = false, updatable = false)
    private OffsetDateTime updateTime;
}
