package com.veldevel.ocp.core.model.binlog;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Throttle settings of a binlog instance. IOPS values are in MiB.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BinlogInstanceThrottle {

    private Long throttleDumpRps;

    private Long throttleDumpIops;

    private Long throttleConvertRps;

    private Long throttleConvertIops;
}
