/*
 * Pairs the current parameter version with the LogServiceLnStatus list, each entry carrying its
 * own lastReportedParamVersion.
 */
package com.veldevel.ocp.executor.model.logservice;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogServiceParamVersionStatus {
    private Integer currentParamVersion;
    private List<LogServiceLnStatus> lnStatuses;
}
