package com.veldevel.ocp.stats.gather.params;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A preference to set: prefLevel 0 global, 1 schema (owner), 2 table (owner and tableName). An empty
 * value resets the preference to its default.
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class UpdateStatsGatherPrefsParam {

    private Integer prefLevel;

    private String owner;

    private String tableName;

    private String name;

    private String value;
}
