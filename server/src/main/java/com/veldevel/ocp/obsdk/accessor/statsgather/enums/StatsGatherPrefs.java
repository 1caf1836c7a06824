/*
 * Gather preferences bound by startManualStatsGatherTask. A null field is sent as SQL NULL, and
 * cascade is sent as TRUE or FALSE.
 */
package com.veldevel.ocp.obsdk.accessor.statsgather.enums;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StatsGatherPrefs {

    private String estimatePercent;
    private String methodOpt;
    private String granularity;
    private Boolean cascade;
    private Integer degree;
}
