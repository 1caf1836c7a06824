/*
 * Input for startManualStatsGatherTask. A null tableName gathers the whole schema, partitionName
 * is used only with a table, and null prefs mean all-null preferences.
 */
package com.veldevel.ocp.obsdk.accessor.statsgather.param;

import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherPrefs;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StartManualStatsGatherTaskParam {

    private String owner;
    private String tableName;
    private String partitionName;
    private StatsGatherPrefs prefs;
}
