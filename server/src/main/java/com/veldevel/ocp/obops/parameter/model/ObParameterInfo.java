/*
 * Metadata of one parameter: name, scope, value type, default, description and read-only flag, as
 * ObParameterService lookups return it.
 */
package com.veldevel.ocp.obops.parameter.model;

import com.veldevel.ocp.obsdk.operator.parameter.model.ObParameterScope;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObParameterInfo {

    private String name;
    private ObParameterScope scope;
    private String valueType;
    private String defaultValue;
    private String description;
    private Boolean readonly;
}
