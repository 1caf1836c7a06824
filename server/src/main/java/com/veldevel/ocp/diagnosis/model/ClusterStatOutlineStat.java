/*
 * The cluster fields plus the optimized count; equals and hashCode also compare the inherited
 * cluster fields.
 */
package com.veldevel.ocp.diagnosis.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ClusterStatOutlineStat extends ClusterStatClusterInfoStat {
    private Long optimizedCount;
}
