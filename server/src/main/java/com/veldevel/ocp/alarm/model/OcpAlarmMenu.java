/*
 * Lombok holder for the lists of alarm type names and label names offered as menu choices.
 */
package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpAlarmMenu {

    private List<String> alarmTypes;
    private List<String> labels;
}
