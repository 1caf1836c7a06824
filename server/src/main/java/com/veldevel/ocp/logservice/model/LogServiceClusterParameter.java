/*
 * Holds one cluster parameter: its current and default values, timestamps, value type, range,
 * scope, and restart and readonly flags. Lombok generates accessors, equals and hashCode, a
 * builder, and both constructors.
 */
package com.veldevel.ocp.logservice.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogServiceClusterParameter {
    private String name;
    private String value;
    private OffsetDateTime createTime;
    private OffsetDateTime modifyTime;
    /**
     * Boxed Boolean, so null is possible as well as true and false.
     */
    private Boolean needRestart;
    private String defaultValue;
    private String description;
    private LogServiceParameterValueRange valueRange;
    private String valueType;
    private LogServiceParameterScope scope;
    private Boolean readonly;
}
