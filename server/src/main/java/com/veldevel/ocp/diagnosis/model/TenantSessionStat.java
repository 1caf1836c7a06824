/*
 * Session, active session and deadlock counts of one tenant, named by ID and name; an unset count
 * stays null rather than zero.
 */
package com.veldevel.ocp.diagnosis.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantSessionStat {
    private Long tenantId;
    private String tenantName;
    private Long sessionCount;
    private Long activeSessionCount;
    private Long deadLockCount;
}
