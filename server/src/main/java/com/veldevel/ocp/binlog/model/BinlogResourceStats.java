/*
 * Shared base of CPU, memory and disk totals and used amounts, which the cluster and instance
 * statistics types extend.
 */
package com.veldevel.ocp.binlog.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
public class BinlogResourceStats {

    /**
     * CPU values are Double and may be fractional, while memory and disk are whole megabytes held
     * as Long.
     */
    @Schema(description = "CPU 总量")
    private Double cpuTotal;

    @Schema(description = "CPU 使用量")
    private Double cpuUsed;

    @Schema(description = "内存总量，单位 MB")
    private Long memoryTotalMb;

    @Schema(description = "内存使用量，单位 MB")
    private Long memoryUsedMb;

    @Schema(description = "磁盘总量，单位 MB")
    private Long diskTotalMb;

    @Schema(description = "磁盘使用量，单位 MB")
    private Long diskUsedMb;

}
