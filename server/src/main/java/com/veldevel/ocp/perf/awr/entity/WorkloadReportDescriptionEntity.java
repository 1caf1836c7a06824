/*
 * Holds the description of one workload report: its cluster identifiers, the snapshot range and
 * interval it covers, its status, scope, size and timestamps. Lombok generates accessors,
 * equality, builder and constructors.
 */
package com.veldevel.ocp.perf.awr.entity;

import com.veldevel.ocp.core.constant.performance.ReportStatus;
import com.veldevel.ocp.perf.awr.enums.ReportScope;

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
public class WorkloadReportDescriptionEntity {
    private Long id;
    private String name;
    private Long clusterId;
    private Long obClusterId;
    private String clusterName;
    private Long beginIntervalTime;
    private Long endIntervalTime;
    private Long beginSnapshotId;
    private Long endSnapshotId;
    private ReportStatus status;
    private String creator;
    private Long taskInstanceId;
    private ReportScope scope;
    private Long reportSize;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
    private List<Long> snapshotIdList;
}
