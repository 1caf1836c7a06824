/*
 * Holds one assembled ASH report: its description and basic information plus top wait events, load
 * profile, SQL, sessions and activity over time. Only description and basicInformation carry
 * @NotNull, so bean validation rejects a report without them. The other sections may be null.
 */
package com.veldevel.ocp.perf.ash.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AshReport {

    @Schema(required = true, description = "报告的描述信息")
    @NotNull
    private AshReportDescription description;

    @Schema(required = true, description = "基本信息")
    @NotNull
    private BasicInformation basicInformation;

    @Schema(description = "top event的信息，包括多个维度的信息")
    private TopWaitEvent topWaitEvent;

    @Schema(description = "top load profile")
    private LoadProfile topLoadProfile;

    @Schema(description = "top sql")
    private TopSql topSql;

    @Schema(description = "top session")
    private TopSession topSession;

    @Schema(required = true, description = "activity over time")
    private ActivityOverTime activityOverTime;

}
