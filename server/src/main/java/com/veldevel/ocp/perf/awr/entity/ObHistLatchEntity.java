/*
 * Carries one latch's counters from one snapshot of a tenant, along with cluster and snapshot
 * identifiers, and reports through needRecord whether the counters warrant storing. Lombok
 * generates accessors, value equality, toString, both constructors and a builder.
 */
package com.veldevel.ocp.perf.awr.entity;

import com.veldevel.ocp.common.util.MathUtils;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ObHistLatchEntity {
    private Long clusterId;
    private Long obClusterId;
    private String clusterName;
    private Long snapshotId;
    private Long obTenantId;
    /**
     * Kept as a raw Long, unlike the OffsetDateTime timestamps below.
     */
    private Long endIntervalTime;

    private String latchName;
    private Long getCount;
    private Long missCount;
    private Long sleepCount;
    private Long immediateGetCount;
    private Long immediateMissCount;
    private Long spinGetCount;
    private Long waitTimeMillis;

    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;

    /**
     * Passes the seven counters, and no identifying field, to MathUtils.hasAnyPositive, so the
     * result depends on counter values alone.
     */
    public boolean needRecord() {
        return MathUtils.hasAnyPositive(
                getCount,
                missCount,
                sleepCount,
                immediateGetCount,
                immediateMissCount,
                spinGetCount,
                waitTimeMillis);
    }

}
