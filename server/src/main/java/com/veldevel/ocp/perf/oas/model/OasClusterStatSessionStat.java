/*
 * The cluster-info fields plus session, active-session and deadlock counts. Equality and hashing
 * also compare the inherited fields because callSuper is true.
 */
package com.veldevel.ocp.perf.oas.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class OasClusterStatSessionStat extends OasClusterStatClusterInfoStat {
    private Long sessionCount;
    private Long activeSessionCount;
    private Long deadLockCount;
}
