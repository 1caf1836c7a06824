/*
 * Lombok holder for an alarm target: the application type, the scope, and the target instances it
 * includes.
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
public class AlarmTarget {

    private OcpAppType appType;
    private OcpAlarmScope scope;
    private List<AlarmTargetInstance> includeTargets;
}
