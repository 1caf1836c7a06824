/*
 * Table-level statistics row. partitioned is true when at least one PARTITION row exists for the
 * table.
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
public class StatsGatherTable {

    private String owner;
    private String tableName;
    private Long numRows;
    private Timestamp lastAnalyzed;
    private String stattypeLocked;
    private Boolean stale;
    private Boolean partitioned;
}
