/*
 * Carries one parameter assignment: the parameter name, its value as text, the scope it applies
 * to, and a tenant id for tenant-scoped settings. Lombok supplies accessors, equals/hashCode, a
 * builder and both constructors.
 */
package com.veldevel.ocp.obsdk.operator.parameter.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SetObParameter {

    private String name;
    private String value;
    private ObParameterScope scope;
    private Long obTenantId;
}
