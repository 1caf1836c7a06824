/*
 * Lombok data holder for one parameter's default value, allowed range, type, scope and flags, with
 * a builder and both constructors generated.
 */
package com.veldevel.ocp.logservice.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class LogServiceParameterInfo {
    private String name;
    private String defaultValue;
    private String description;
    private LogServiceParameterValueRange valueRange;
    /**
     * This Boolean and readonly are boxed and stay null when unset, so unboxing them needs a null
     * check first.
     */
    private Boolean needRestart;
    private String valueType;
    private LogServiceParameterScope scope;
    private String version;
    private Boolean readonly;
}
