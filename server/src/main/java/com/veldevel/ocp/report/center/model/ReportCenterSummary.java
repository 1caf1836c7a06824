/*
 * Lombok summary of one report center entry. @Builder goes through the all-args constructor, and
 * the no-args one leaves every field null.
 */
package com.veldevel.ocp.report.center.model;

import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportStatus;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportType;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReportCenterSummary {

    private Long id;
    private Long userId;
    private String reportName;
    private ReportType reportType;
    /**
     * Nothing initializes the list, so it may be null as well as empty.
     */
    private List<ReportTarget> reportTargets;
    private ReportStatus status;
    private String remark;
    private Long taskId;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
}
