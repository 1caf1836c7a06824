/*
 * A transaction statistics row extended with the maximum duration, the maximum log size and a
 * collection end time.
 */
package com.veldevel.ocp.perf.transaction.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class AggregatedTransStatEntity extends ObHistTransStatEntity {
    private Double transMaxDurationSeconds;
    private Double transMaxLogSizeMb;
    private Long collectEndTime;
}
