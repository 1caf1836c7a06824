/*
 * Holds one alarm as a type string plus a map of string labels; Lombok generates accessors,
 * equality, the builder and both constructors.
 */
package com.veldevel.ocp.executor.model.alarm;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Alarm {
    private String alarmType;
    private Map<String, String> labels;
}
