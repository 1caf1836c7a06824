package com.veldevel.ocp.perf.sql.diag.internal.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Schedule and window of a diagnosis service, read as JSON from its config key. A round runs every
 * schedulePeriodMin minutes over the next diagPeriodSec-second window that ended diagOffsetSec ago,
 * catching up at most maxDiagPeriodSec.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SqlDiagnoseServiceConfig {
    private Boolean enabled = true;
    private Long schedulePeriodMin = 5L;
    private Long maxDiagPeriodSec = 3600L;
    private Long diagOffsetSec = 120L;
    private Long diagPeriodSec = 300L;
}
