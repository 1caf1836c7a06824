/*
 * Session counts for one tenant, named: the total number of sessions and how many are active.
 */
package com.veldevel.ocp.obsdk.operator.tenant.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantSession {

    private String tenantName;
    private Long sessionCount;
    private Long activeSessionCount;
}
