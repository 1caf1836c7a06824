/*
 * CPU, memory and disk usage for a Binlog instance; it adds no fields, so equality rests on the
 * inherited values.
 */
package com.veldevel.ocp.binlog.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Schema(description = "Binlog 实例资源统计")
public class BinlogInstanceResourceStats extends BinlogResourceStats {

}
