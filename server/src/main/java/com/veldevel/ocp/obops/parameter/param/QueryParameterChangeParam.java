/*
 * Query filter for parameter changes: a tenant id and a parameter name.
 */
package com.veldevel.ocp.obops.parameter.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryParameterChangeParam {

    private Long tenantId;
    private String name;
}
