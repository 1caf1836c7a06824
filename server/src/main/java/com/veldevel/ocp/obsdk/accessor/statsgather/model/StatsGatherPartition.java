/*
 * One partition or subpartition statistics row. objectType tells which, and stale is true only
 * when STALE_STATS reads YES.
 */
package com.veldevel.ocp.obsdk.accessor.statsgather.model;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StatsGatherPartition {

    private String owner;
    private String tableName;
    private String partitionName;
    private String subPartitionName;
    private String objectType;
    private Long numRows;
    private Timestamp lastAnalyzed;
    private String stattypeLocked;
    private Boolean stale;
}
