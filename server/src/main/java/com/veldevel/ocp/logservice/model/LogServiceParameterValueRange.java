/*
 * Lombok data holder for a parameter's allowed range; unlike its siblings it has no builder, only
 * both constructors.
 */
package com.veldevel.ocp.logservice.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class LogServiceParameterValueRange {
    private String type;
    private String allowedValues;
    /**
     * Bounds are stored as text, so any numeric comparison must parse them first.
     */
    private String maxValue;
    private String minValue;
}
