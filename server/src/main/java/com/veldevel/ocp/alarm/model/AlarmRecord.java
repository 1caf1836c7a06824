/*
 * Lombok holder for one record of an alarm: its own id, the alarm id it belongs to, status, labels
 * and creation time.
 */
package com.veldevel.ocp.alarm.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmRecord {

    private Long id;
    private Long alarmId;
    private OcpAlarmStatus status;
    private OcpLabels labels;
    private OffsetDateTime createTime;
}
