/*
 * Session, active session and deadlock counts for one cluster id, built by Lombok builder or
 * constructors.
 */
package com.veldevel.ocp.perf.oas.internal.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class ClusterSessionStat {

    private Long clusterId;

    private Long activeSessionCount;

    private Long sessionCount;

    private Long deadLockCount;

}
