package com.veldevel.ocp.obops.common.param;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filters of a tenant query; unset filters match everything.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryTenantParam {
    private Set<Long> tenantIdSet;
    private Set<Long> clusterIdSet;
    private String name;
}
