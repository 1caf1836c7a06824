/*
 * Mutable Lombok value object with a builder, accessors, both constructors, equals/hashCode and
 * toString, holding a layered parameter query's config level plus vip, tenant, cluster and
 * parameter name.
 */
package com.veldevel.ocp.odpsdk.model;

import com.veldevel.ocp.odpsdk.enums.ConfigLevel;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class QueryLayeredParameterInput {
    private ConfigLevel configLevel;
    private String vip;
    private String tenantName;
    private String clusterName;
    private String name;
}
