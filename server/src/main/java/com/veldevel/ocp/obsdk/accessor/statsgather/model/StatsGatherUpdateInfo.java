/*
 * Per-table DML totals summed since the last gather, with the latest analyze time, null when none
 * exists.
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
public class StatsGatherUpdateInfo {

    private String owner;
    private String tableName;
    private Long inserts;
    private Long updates;
    private Long deletes;
    private Timestamp lastAnalyzed;
}
