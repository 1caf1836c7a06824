/*
 * Holds alarm counts split two ways, by alarm status and by alarm level, each as StatusStatistics
 * entries.
 */
package com.veldevel.ocp.statistics.overview.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmStatusStatistics {

    List<StatusStatistics> alarmStatus;
    List<StatusStatistics> alarmLevels;
}
