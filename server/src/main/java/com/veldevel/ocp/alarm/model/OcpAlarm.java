/*
 * Lombok holder for one alarm: id, type, labels, status, when it became active and resolved, and
 * last update time.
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
public class OcpAlarm {

    private Long id;
    private String alarmType;
    private OcpLabels labels;
    private OcpAlarmStatus status;
    private OffsetDateTime activeAt;
    private OffsetDateTime resolvedAt;
    private OffsetDateTime updateTime;
}
