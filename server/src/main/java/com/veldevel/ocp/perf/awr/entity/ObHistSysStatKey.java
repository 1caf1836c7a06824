/*
 * Bundles cluster, snapshot, tenant, statistic name and interval end into one Serializable key,
 * with Lombok deriving accessors, a builder, constructors, and equals and hashCode over every
 * field.
 */
package com.veldevel.ocp.perf.awr.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ObHistSysStatKey implements Serializable {

    private static final long serialVersionUID = -2582550074094503866L;

    private Long clusterId;

    private Long snapshotId;

    private Long obTenantId;

    private String statName;

    private Long endIntervalTime;
}
