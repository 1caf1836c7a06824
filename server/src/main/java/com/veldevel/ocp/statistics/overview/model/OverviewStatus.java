/*
 * Groups the dashboard status of each module in OverviewStatisticModule into one object; most
 * modules are plain StatusStatistics lists, while alarms and performance use their own types.
 */
package com.veldevel.ocp.statistics.overview.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes fields in declaration order, so reordering fields changes what
 * each positional argument fills.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OverviewStatus {

    @Schema(description = "集群状态")
    private List<StatusStatistics> clusterStatus;
    @Schema(description = "租户状态")
    private List<StatusStatistics> tenantStatus;
    @Schema(description = "obrpoxy状态")
    private List<StatusStatistics> obproxyStatus;
    @Schema(description = "主机状态")
    private List<StatusStatistics> hostStatus;
    @Schema(description = "告警状态")
    private AlarmStatusStatistics alarmStatus;
    @Schema(description = "备份状态")
    private List<StatusStatistics> backupStatus;
    @Schema(description = "任务状态")
    private List<StatusStatistics> taskStatus;
    @Schema(description = "诊断状态")
    private PerfStatusStatistics perfStatus;
}
