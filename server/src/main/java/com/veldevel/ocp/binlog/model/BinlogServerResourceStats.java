package com.veldevel.ocp.binlog.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Resource stats of one binlog server, from the node metric the binlog service reports.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BinlogServerResourceStats extends BinlogResourceStats {

    private String ip;

    private Integer port;
}
