/*
 * Metadata for one generated ASH report: the cluster and tenant it covers, each by internal id,
 * OB-side id and name; the report window; the task instance; the status, creator and size; and the
 * generation, creation and update times. Lombok supplies the accessors and builder used to map and
 * fill the row.
 */
package com.veldevel.ocp.perf.ash.entity.metadb;

import com.veldevel.ocp.core.constant.performance.ReportStatus;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of ob_ash_report_summary (metadb, AshReportMapper). Report times are microseconds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AshReportDescriptionEntity {
    private Long id;
    private Long clusterId;
    private Long obClusterId;
    private String clusterName;
    private Long tenantId;
    private Long obTenantId;
    private String tenantName;
    private String name;
    private Long beginReportTime;
    private Long endReportTime;
    private Long taskInstanceId;
    private ReportStatus status;
    private String creator;
    private Long reportSize;
    private OffsetDateTime generateTime;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
}
