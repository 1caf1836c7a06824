/*
 * One tenant's session totals as filled by the session service, which stores 0 rather than null
 * when the cluster reported no sessions.
 */
package com.veldevel.ocp.obops.tenant.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantSessionCount {

    private Long obTenantId;
    private Long tenantId;
    private String tenantName;
    private Long sessionCount;
    private Long activeSessionCount;
}
