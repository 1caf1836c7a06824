/*
 * Lombok holder pairing an alarm id with a text description of its recovery.
 */
package com.veldevel.ocp.alarm.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmRecoverDescription {

    private Long alarmId;
    private String description;
}
